package io.dortanor.app.crypto

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide flag for asking the user for a key-backup passphrase.
 *
 * [show] raises the flag and [dismiss] clears it; UI observes [pending].
 */
object KeyBackupPrompt {
    /**
     * StateFlow drops repeated equal values, so a second show() before dismiss() emits nothing
     * new.
     */
    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending.asStateFlow()
    fun show() { _pending.value = true }
    fun dismiss() { _pending.value = false }
}
