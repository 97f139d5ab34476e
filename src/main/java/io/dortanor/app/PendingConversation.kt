/*
 * Keeps at most one pending conversation id. push overwrites any earlier id, and consume returns
 * it once and then resets it to null.
 */
package io.dortanor.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PendingConversation {
    private val _value = MutableStateFlow<String?>(null)
    val value: StateFlow<String?> = _value
    fun push(id: String) { _value.value = id }
    fun consume(): String? {
        val value = _value.value
        if (value != null) {
            _value.value = null
        }
        return value
    }
}
