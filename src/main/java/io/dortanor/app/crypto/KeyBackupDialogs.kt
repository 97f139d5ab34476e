/*
 * Shows at most one of three dialogs, checked in order: the restore dialog while
 * KeyBackupPrompt.pending is true, then a note once that dialog closes, then the no-backup warning
 * while NoBackupWarning.pending is true. Passphrase, busy, failed and note are remembered but not
 * saved, so they reset if the composable is recreated. Restoring calls KeyBackupManager.restore in
 * a coroutine and reads its Boolean result. Both success and the later button dismiss the prompt
 * and set a note, so that note is shown before any pending warning.
 */
package io.dortanor.app.crypto

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import io.dortanor.app.R
import kotlinx.coroutines.launch

/**
 * The dialogs behind [KeyBackupPrompt] (restore the server key backup with the recovery passphrase, then a
 * note on whether the keys were restored)
 * and [NoBackupWarning] (no server backup yet; [onSetUpBackup] opens where one is made).
 */
@Composable
fun KeyBackupDialogs(onSetUpBackup: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val restorePending by KeyBackupPrompt.pending.collectAsState()
    val warnPending by NoBackupWarning.pending.collectAsState()
    var passphrase by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // The note after restoring (or choosing not to): a string id, 0 while none is shown.
    var note by remember { mutableStateOf(0) }

    // The empty onDismissRequest keeps outside taps and back from closing it; only the two buttons
    // do.
    if (restorePending) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.restore_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.restore_body))
                    // Editing the passphrase clears the failure message at once.
                    OutlinedTextField(passphrase, { passphrase = it; failed = false }, Modifier.fillMaxWidth(),
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        label = { Text(stringResource(R.string.restore_passphrase_label)) })
                    if (failed) Text(stringResource(R.string.restore_error), color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(enabled = !busy && passphrase.isNotEmpty(), onClick = {
                    busy = true
                    scope.launch {
                        // A false result marks failure; busy is reset either way, and the
                        // passphrase is kept after a failure so it can be corrected.
                        failed = !KeyBackupManager.restore(ctx, passphrase)
                        busy = false
                        // On success the passphrase is wiped from state before the prompt is
                        // dismissed and the restored note is shown.
                        if (!failed) { passphrase = ""; note = R.string.backup_restored_body; KeyBackupPrompt.dismiss() }
                    }
                }) { Text(stringResource(R.string.restore_btn)) }
            },
            dismissButton = {
                TextButton(onClick = { passphrase = ""; failed = false; note = R.string.backup_unrestored_body; KeyBackupPrompt.dismiss() }) {
                    Text(stringResource(R.string.restore_btn_later))
                }
            },
        )
    } else if (note != 0) {
        // The note closes on an outside tap or on its button, both by setting note back to 0.
        AlertDialog(
            onDismissRequest = { note = 0 },
            text = { Text(stringResource(note)) },
            confirmButton = { TextButton(onClick = { note = 0 }) { Text(stringResource(R.string.common_close)) } },
        )
    } else if (warnPending) {
        // The warning, unlike the restore dialog, can be dismissed by an outside tap; the set-up
        // button dismisses it before calling onSetUpBackup.
        AlertDialog(
            onDismissRequest = { NoBackupWarning.dismiss() },
            title = { Text(stringResource(R.string.no_backup_title)) },
            text = { Text(stringResource(R.string.no_backup_body)) },
            confirmButton = {
                TextButton(onClick = { NoBackupWarning.dismiss(); onSetUpBackup() }) { Text(stringResource(R.string.no_backup_set_now)) }
            },
            dismissButton = {
                TextButton(onClick = { NoBackupWarning.dismiss() }) { Text(stringResource(R.string.no_backup_later)) }
            },
        )
    }
}
