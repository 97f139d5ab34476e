/*
 * Registers a recovery passphrase and reports the outcome through the caller's Compose states. The
 * finally block resets busy whether the steps succeed or throw.
 */
package io.dortanor.app.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import io.dortanor.app.crypto.KeyBackupManager
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.SetRecoveryPassphraseRequest

// Sends the passphrase to the server first, then backs up the keys with it.
@Suppress("CyclomaticComplexMethod", "LongParameterList")
internal suspend fun recoveryPassphraseBackup(
    ctx: Context,
    savedOkMsg: String,
    backupFailedMsg: String,
    genericErrMsg: String,
    passphrase: MutableState<String>,
    status: MutableState<String>,
    statusIsError: MutableState<Boolean>,
    confirm: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        NetworkModule.api.setRecoveryPassphrase(
            SetRecoveryPassphraseRequest(passphrase.value),
        )
        val backupOk = KeyBackupManager.backup(ctx, passphrase.value)
        // A false backup result is shown as an error even though the server step worked.
        status.value = if (backupOk) savedOkMsg else backupFailedMsg
        statusIsError.value = !backupOk
        // Fields are cleared only when no exception occurred, so a failure keeps the typed text.
        passphrase.value = ""
        confirm.value = ""
    } catch (t: Throwable) {
        status.value = t.message ?: genericErrMsg
        statusIsError.value = true
    } finally {
        busy.value = false
    }
}
