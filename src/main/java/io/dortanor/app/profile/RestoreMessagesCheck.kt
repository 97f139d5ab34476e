/*
 * Asks whether a key backup exists on the server and clears the checking flag. It then either
 * opens the backup prompt or shows a not-found message.
 */
package io.dortanor.app.profile

import androidx.compose.runtime.MutableState
import io.dortanor.app.crypto.KeyBackupManager
import io.dortanor.app.crypto.KeyBackupPrompt

internal suspend fun restoreMessagesCheck(
    noneFoundMsg: String,
    checking: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    val exists = KeyBackupManager.hasServerBackup()
    checking.value = false
    if (exists) {
        KeyBackupPrompt.show()
    } else {
        msg.value = noneFoundMsg
    }
}
