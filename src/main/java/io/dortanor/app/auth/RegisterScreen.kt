/*
 * Gathers the sign-up fields in local saveable state, checks the two confirmation pairs on submit,
 * and hands a RegisterForm to onSubmit; nothing here calls the network. Every edit goes through
 * the shared field helper, which clears problem, so a mismatch message vanishes as soon as the
 * user changes anything. problem holds a string resource id that is resolved when drawn.
 */
package io.dortanor.app.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.dortanor.app.R

/**
 * Sign-up form. Continue stays off until email, display name and password are filled; mismatched
 * password or passphrase confirmations show their message instead of
 * submitting. Duress PIN and recovery passphrase are optional.
 */
@Composable
fun RegisterScreen(onBack: () -> Unit, onSubmit: (AuthViewModel.RegisterForm) -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var duress by rememberSaveable { mutableStateOf("") }
    var passphrase by rememberSaveable { mutableStateOf("") }
    var passphraseConfirm by rememberSaveable { mutableStateOf("") }
    // Backs the switch under the two-factor title. It is passed as the last RegisterForm value.
    var totp by rememberSaveable { mutableStateOf(false) }
    // The message id is kept rather than text, so saved state survives recreation and the text
    // follows the locale.
    var problem by rememberSaveable { mutableStateOf<Int?>(null) }

    // Local composable that wraps OutlinedTextField. secret switches both the masking and the
    // keyboard, so every non-secret field, the display name included, gets the email keyboard.
    @Composable
    fun field(value: String, label: Int, secret: Boolean = false, onChange: (String) -> Unit) = OutlinedTextField(
        value = value,
        onValueChange = { onChange(it); problem = null },
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Email),
        modifier = Modifier.fillMaxWidth(),
    )

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.register_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.register_subtitle), style = MaterialTheme.typography.bodyMedium)
        field(email, R.string.login_email) { email = it }
        field(name, R.string.register_username) { name = it }
        field(password, R.string.register_password, true) { password = it }
        field(confirm, R.string.register_password_confirm, true) { confirm = it }
        field(duress, R.string.duress_code_label, true) { duress = it }
        field(passphrase, R.string.recover_passphrase, true) { passphrase = it }
        // The confirm field exists only while the passphrase is non-empty. If the passphrase is
        // cleared, any old confirm text stays in state, but the submit check ignores it.
        if (passphrase.isNotEmpty()) field(passphraseConfirm, R.string.recovery_confirm_label, true) { passphraseConfirm = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.twofactor_card_title), Modifier.weight(1f))
            Switch(checked = totp, onCheckedChange = { totp = it })
        }
        Text(stringResource(R.string.register_more_settings_hint), style = MaterialTheme.typography.bodySmall)
        problem?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        // Blank duress and passphrase values become null in the form. Example: a passphrase of
        // three spaces with a matching confirm passes the check and is sent as null. Enabled needs
        // a non-blank email and name and a non-empty password.
        Button(
            onClick = {
                problem = when {
                    // Password mismatch is checked first, so when both pairs are wrong only the
                    // password message shows.
                    password != confirm -> R.string.register_password_mismatch
                    // The confirm is checked only when a passphrase was entered. Example:
                    // passphrase "a" with an empty confirm gives recovery_mismatch, while an empty
                    // passphrase skips the check.
                    passphrase.isNotEmpty() && passphrase != passphraseConfirm -> R.string.recovery_mismatch
                    else -> null
                }
                if (problem == null) onSubmit(
                    AuthViewModel.RegisterForm(email, name, password, duress.ifBlank { null }, passphrase.ifBlank { null }, totp),
                )
            },
            enabled = email.isNotBlank() && name.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.register_continue)) }
        // Going back calls onBack only; the typed fields stay in this screen's saved state.
        TextButton(onClick = onBack) { Text(stringResource(R.string.register_back_to_signin)) }
    }
}
