/*
 * Collects the email, recovery passphrase and new password, and calls
 * AuthRepository.recoverPassword in a coroutine. When the call returns, the form is swapped for a
 * success message and a login button. busy turns the submit button off during the call. error
 * stores a string resource id, not text, and stringResource turns it into words at render time.
 */
package io.dortanor.app.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.dortanor.app.R
import java.io.IOException
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** Sets a new password with the account's recovery passphrase (AuthRepository.recoverPassword). */
@Composable
fun RecoverPasswordScreen(onOpenLogin: () -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The launched request belongs to this composition's scope.
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf("") }
    var passphrase by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    var done by rememberSaveable { mutableStateOf(false) }
    // Keeping a resource id instead of text lets the message go into saved state and pick up the
    // current locale when drawn.
    var error by rememberSaveable { mutableStateOf<Int?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.recover_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.recover_subtitle), style = MaterialTheme.typography.bodyMedium)
        // Once done, return@Column stops emitting the rest of the column, so the form fields and
        // error never show again.
        if (done) {
            Text(stringResource(R.string.recover_done), color = MaterialTheme.colorScheme.primary)
            Button(onClick = onOpenLogin, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.login_btn)) }
            return@Column
        }
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.login_email)) })
        OutlinedTextField(passphrase, { passphrase = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.recover_passphrase)) }, visualTransformation = PasswordVisualTransformation())
        OutlinedTextField(newPassword, { newPassword = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.recover_new_password)) }, visualTransformation = PasswordVisualTransformation())
        // The error line sits above the submit button and is cleared at the start of every
        // attempt.
        error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        // Enabled only when not busy and all three fields are filled. The email must be non-blank;
        // the passphrase and new password need only be non-empty.
        Button(
            onClick = {
                busy = true; error = null
                scope.launch {
                    // Values are sent exactly as typed, with no trimming.
                    runCatching { AuthRepository.get(ctx).recoverPassword(email, passphrase, newPassword) }
                        .onSuccess { done = true }
                        .onFailure { t ->
                            val code = (t as? HttpException)?.code()
                            // HTTP codes are checked first, then IOException. Example: 429 gives
                            // the rate message, a dropped connection gives the network message,
                            // and a 500 falls through to the fallback.
                            error = when {
                                code == 401 || code == 403 || code == 404 -> R.string.recover_err_bad_passphrase
                                code == 429 -> R.string.recover_err_rate
                                t is IOException -> R.string.recover_err_network
                                else -> R.string.recover_err_fallback
                            }
                        }
                    // busy is cleared after either outcome. After a success the done view no
                    // longer shows this button.
                    busy = false
                }
            },
            enabled = !busy && email.isNotBlank() && passphrase.isNotEmpty() && newPassword.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.recover_btn)) }
        TextButton(onClick = onBack) { Text(stringResource(R.string.common_back)) }
    }
}
