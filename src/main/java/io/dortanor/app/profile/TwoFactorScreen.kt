package io.dortanor.app.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dortanor.app.R
import io.dortanor.app.auth.toQrBitmap
import io.dortanor.app.profile.TwoFactorViewModel.State

/** Two-factor (TOTP) settings: turn on (QR, key, backup codes, first code) or off with a code. */
@Composable
fun TwoFactorScreen(onBack: () -> Unit, model: TwoFactorViewModel = viewModel()) {
    val state by model.state.collectAsState()
    var code by remember(state::class) { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.twofa_title), color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("✕", fontSize = 18.sp) }
        }
        val codeField = @Composable {
            OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) },
                label = { Text(stringResource(R.string.totp_code_label)) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth())
        }
        when (val s = state) {
            State.Loading -> CircularProgressIndicator()
            is State.Off -> {
                AssistChip(onClick = {}, label = { Text(stringResource(R.string.twofa_disabled_chip)) })
                s.error?.let { ErrorText(it) }
                Button(onClick = model::beginEnroll) { Text(stringResource(R.string.twofa_enable)) }
            }
            is State.Enrolling -> {
                Text(stringResource(R.string.totp_subtitle), style = MaterialTheme.typography.bodyMedium)
                remember(s.enroll.totpProvisioningUrl) { runCatching { s.enroll.totpProvisioningUrl.toQrBitmap() }.getOrNull() }
                    ?.let { QrBox(it) }
                Text(stringResource(R.string.totp_secret_label), style = MaterialTheme.typography.bodySmall)
                Text(s.enroll.totpSecret, fontFamily = FontFamily.Monospace)
                Text(stringResource(R.string.totp_backup_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.totp_backup_hint), style = MaterialTheme.typography.bodySmall)
                Text(s.enroll.backupCodes.joinToString("\n"), fontFamily = FontFamily.Monospace)
                codeField()
                s.error?.let { ErrorText(it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { model.verify(code) }, enabled = !s.verifying && code.length == 6) {
                        Text(stringResource(R.string.totp_verify_btn))
                    }
                    TextButton(onClick = model::cancelEnrollment) { Text(stringResource(R.string.common_cancel)) }
                }
            }
            is State.On -> {
                AssistChip(onClick = {}, label = { Text(stringResource(R.string.twofa_enabled_chip)) })
                codeField()
                s.error?.let { ErrorText(it) }
                Button(onClick = { model.disable(code) }, enabled = !s.busy && code.length == 6) {
                    Text(stringResource(R.string.twofa_disable))
                }
            }
        }
    }
}

@Composable
private fun ErrorText(text: String) =
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
