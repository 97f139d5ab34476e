/*
 * Models a pending deep link to a user or a channel, and keeps at most one of them in a shared
 * StateFlow. push replaces any earlier link. consume returns the link once and resets the flow to
 * null.
 */
package io.dortanor.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed interface PendingDeepLink {
    data class User(val username: String) : PendingDeepLink
    data class Channel(val id: String) : PendingDeepLink

    companion object {
        private val _value = MutableStateFlow<PendingDeepLink?>(null)
        val value: StateFlow<PendingDeepLink?> = _value

        fun push(link: PendingDeepLink) { _value.value = link }
        fun consume(): PendingDeepLink? {
            val value = _value.value
            if (value != null) {
                _value.value = null
            }
            return value
        }
    }
}
