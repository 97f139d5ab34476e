package io.dortanor.app.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.dortanor.app.R
import io.dortanor.app.net.RegisterResponse

/** TOTP enrolment after sign-up: QR of the provisioning URL, the secret, the backup codes, then the first code. */
@Composable
fun TotpSetupScreen(response: RegisterResponse, onVerify: (String) -> Unit, isBusy: Boolean) {
    var code by rememberSaveable { mutableStateOf("") }
    val qr = remember(response.totpProvisioningUrl) {
        runCatching { response.totpProvisioningUrl.toQrBitmap().asImageBitmap() }.getOrNull()
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.totp_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.totp_subtitle), style = MaterialTheme.typography.bodyMedium)
        qr?.let { Image(it, stringResource(R.string.totp_qr_description), Modifier.size(220.dp)) }
        Text(stringResource(R.string.totp_secret_label), style = MaterialTheme.typography.labelLarge)
        SelectionContainer { Text(response.totpSecret, fontFamily = FontFamily.Monospace) }
        if (response.backupCodes.isNotEmpty()) {
            Text(stringResource(R.string.totp_backup_title), style = MaterialTheme.typography.labelLarge)
            Text(stringResource(R.string.totp_backup_hint), style = MaterialTheme.typography.bodySmall)
            SelectionContainer { Text(response.backupCodes.joinToString("\n"), fontFamily = FontFamily.Monospace) }
        }
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text(stringResource(R.string.totp_code_label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = { onVerify(code) }, enabled = !isBusy && code.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
            if (isBusy) CircularProgressIndicator(Modifier.size(16.dp)) else Text(stringResource(R.string.totp_verify_btn))
        }
    }
}
