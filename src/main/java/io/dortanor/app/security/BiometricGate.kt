package io.dortanor.app.security

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.dortanor.app.R
import io.dortanor.app.privacy.DuressCodePreference
import io.dortanor.app.privacy.DuressModeState
import io.dortanor.app.privacy.DuressWipe
import io.dortanor.app.privacy.PrivateChatsPreference
import io.dortanor.app.privacy.SecretCodePreference

/**
 * Shows [content] directly while the biometric lock is off. While it is on, shows a lock screen
 * until a BiometricPrompt, started from its Unlock button, succeeds, or a code typed on its
 * passphrase path ([PassphraseDialog]) unlocks it.
 */
@Composable
fun BiometricGate(content: @Composable () -> Unit) {
    val enabled by BiometricPreference.enabled.collectAsState()
    // Locks at start only: turning the lock on from its settings screen takes effect on the next start.
    var unlocked by rememberSaveable { mutableStateOf(!BiometricPreference.enabled.value) }
    if (!enabled || unlocked) {
        content()
        return
    }

    val activity = LocalContext.current as FragmentActivity
    var error by remember { mutableStateOf<String?>(null) }
    var attempted by remember { mutableStateOf(false) }
    var askPassphrase by remember { mutableStateOf(false) }
    val hasBiometrics = remember(activity) {
        BiometricManager.from(activity)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }
    val title = stringResource(R.string.biometric_prompt_title)
    val subtitle = stringResource(R.string.biometric_prompt_subtitle)
    val cancel = stringResource(R.string.common_cancel)

    val unlock = {
        attempted = true
        error = null
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    unlocked = true
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    error = errString.toString()
                }
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText(cancel)
                .build(),
        )
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.biometric_locked),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.biometric_subtitle), textAlign = TextAlign.Center)
            if (!hasBiometrics) {
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(R.string.biometric_no_hardware),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(24.dp))
            Button(onClick = unlock) {
                Text(stringResource(if (attempted) R.string.biometric_try_again else R.string.biometric_unlock))
            }
            TextButton(onClick = { askPassphrase = true }) { Text(stringResource(R.string.biometric_use_passphrase)) }
        }
    }
    if (askPassphrase) PassphraseDialog(onDismiss = { askPassphrase = false }, onUnlocked = { unlocked = true })
}

/**
 * The lock's passphrase path. The secret code unlocks and shows private chats (ending duress mode,
 * which would keep them hidden); the duress code unlocks into duress mode, so they stay hidden; the
 * secret code typed backwards wipes the app; anything else is refused.
 */
@Composable
private fun PassphraseDialog(onDismiss: () -> Unit, onUnlocked: () -> Unit) {
    val context = LocalContext.current
    var code by remember { mutableStateOf("") }
    var incorrect by remember { mutableStateOf(false) }
    val submit: () -> Unit = {
        when {
            SecretCodePreference.matches(code) -> {
                DuressModeState.clear()
                PrivateChatsPreference.setHidden(false)
                onUnlocked()
            }
            DuressCodePreference.matches(code) -> {
                DuressModeState.activate()
                onUnlocked()
            }
            SecretCodePreference.matchesReversed(code) -> DuressWipe.runAndExit(context)
            else -> incorrect = true
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.biometric_passphrase_title)) },
        text = {
            Column {
                OutlinedTextField(code, { code = it; incorrect = false }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                if (incorrect) {
                    Text(stringResource(R.string.biometric_passphrase_incorrect), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = { TextButton(onClick = submit) { Text(stringResource(R.string.biometric_unlock)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
    )
}
