/*
 * Renders the login form and hands submission to AuthViewModel.doLogin with the email, the
 * password, the TOTP text and onLoggedIn. loginError and totpRequired are view-model flows
 * collected here, so the view model decides which message shows and when the code field appears.
 * The typed fields are local saveable state. Each of the three links away calls
 * viewModel.resetLoginState before its navigation callback.
 */
package io.dortanor.app.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.dortanor.app.R

/**
 * Email + password login. When the server asks for a TOTP code ([AuthViewModel.totpRequired]) a
 * code field appears and the button verifies; the friendly error from the view model shows below.
 */
@Composable
fun LoginScreen(
    onGoToRegister: () -> Unit,
    onGoToRecover: () -> Unit,
    onLoggedIn: () -> Unit,
    onLinkDevice: () -> Unit,
    viewModel: AuthViewModel,
) {
    // collectAsState recomposes the form whenever the view model publishes a new error or TOTP
    // flag.
    val error by viewModel.loginError.collectAsState()
    val totpRequired by viewModel.totpRequired.collectAsState()
    // rememberSaveable keeps typed values, the password and code included, across configuration
    // changes.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var totp by rememberSaveable { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
        Text(stringResource(R.string.tagline), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.login_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.login_subtitle), style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.login_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.login_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The code field appears only once totpRequired is true. Submissions before that send totp
        // as the empty string it starts with.
        if (totpRequired) {
            Text(stringResource(R.string.login_totp_hint), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = totp,
                onValueChange = { totp = it },
                label = { Text(stringResource(R.string.login_totp)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The error is whatever text the view model published, shown as-is above the button.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Enabled needs a non-blank email and a non-empty password, so a password of spaces is
        // allowed but an email of spaces is not. The TOTP field is never checked here, even when
        // it is shown.
        Button(
            onClick = { viewModel.doLogin(email, password, totp, onLoggedIn) },
            enabled = email.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The same button submits in both steps; only its label changes once a code is
            // required.
            Text(stringResource(if (totpRequired) R.string.login_btn_verify else R.string.login_btn))
        }
        // Reset comes before navigation so the view model's login state is cleared before the
        // destination changes.
        TextButton(onClick = { viewModel.resetLoginState(); onGoToRegister() }) {
            Text(stringResource(R.string.login_create_account))
        }
        TextButton(onClick = { viewModel.resetLoginState(); onGoToRecover() }) {
            Text(stringResource(R.string.login_forgot))
        }
        TextButton(onClick = { viewModel.resetLoginState(); onLinkDevice() }) {
            Text(stringResource(R.string.login_link_from_other_device))
        }
    }
}
