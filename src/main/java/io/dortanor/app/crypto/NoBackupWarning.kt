package io.dortanor.app.crypto

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Warning de que los mensajes previos no se recuperan.
 *
 * Singleton a nivel proceso con un StateFlow que la UI observa.
 * [showIfNeeded] emite true salvo que el aviso ya se haya cerrado en esta
 * sesión. El dialog se cierra con [dismiss], que marca la sesión en memoria.
 */
object NoBackupWarning {
    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending.asStateFlow()

    /**
     * Volatile so a dismiss on one thread is seen by showIfNeeded on another; memory only, so a
     * new process warns again.
     */
    @Volatile private var warnedThisSession = false

    /**
     * No hace nada si el aviso ya se cerró en esta sesión.
     */
    fun showIfNeeded() {
        if (warnedThisSession) return
        // Re-showing while already pending emits nothing, since StateFlow drops equal values.
        _pending.value = true
    }

    fun dismiss() {
        _pending.value = false
        warnedThisSession = true
    }
}
