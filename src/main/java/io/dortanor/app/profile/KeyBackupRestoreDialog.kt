package io.dortanor.app.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import io.dortanor.app.R
import io.dortanor.app.crypto.KeyBackupManager
import io.dortanor.app.crypto.KeyBackupPrompt
import kotlinx.coroutines.launch

/** The dialog [KeyBackupPrompt] asks for: the recovery passphrase that restores the key backup. */
@Composable
fun KeyBackupRestoreDialog() {
    val pending by KeyBackupPrompt.pending.collectAsState()
    if (!pending) return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var passphrase by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = {},
        title = { Text(stringResource(R.string.restore_title)) },
        text = {
            Column {
                Text(stringResource(R.string.restore_body))
                OutlinedTextField(passphrase, { passphrase = it }, singleLine = true,
                    label = { Text(stringResource(R.string.restore_passphrase_label)) },
                    visualTransformation = PasswordVisualTransformation())
                if (failed) Text(stringResource(R.string.restore_error), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(enabled = !busy && passphrase.isNotEmpty(), onClick = {
                busy = true
                scope.launch {
                    failed = !KeyBackupManager.restore(ctx, passphrase)
                    busy = false
                    if (!failed) KeyBackupPrompt.dismiss()
                }
            }) { Text(stringResource(R.string.restore_btn)) }
        },
        dismissButton = { TextButton(onClick = KeyBackupPrompt::dismiss) { Text(stringResource(R.string.restore_btn_later)) } },
    )
}
