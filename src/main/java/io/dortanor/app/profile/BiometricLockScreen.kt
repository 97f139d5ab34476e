package io.dortanor.app.profile

import androidx.biometric.BiometricManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.dortanor.app.R
import io.dortanor.app.security.BiometricPreference

/** On/off switch for the biometric app lock ([BiometricPreference]); notes when no sensor is set up. */
@Composable
fun BiometricLockScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val enabled by BiometricPreference.enabled.collectAsState()
    val hasBiometrics = remember {
        BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.biometric_screen_title),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("✕", fontSize = 18.sp) }
        }
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.biometric_screen_body), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.biometric_screen_toggle), modifier = Modifier.weight(1f))
            Switch(checked = enabled, onCheckedChange = { BiometricPreference.set(ctx, it) })
        }
        if (!hasBiometrics) {
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.biometric_no_hardware), color = MaterialTheme.colorScheme.error)
        }
    }
}
