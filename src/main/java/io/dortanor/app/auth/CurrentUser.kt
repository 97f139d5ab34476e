/*
 * Holds the signed-in user's role and id as StateFlows, filled asynchronously by refresh from the
 * me endpoint and reset to null by clear.
 */
package io.dortanor.app.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import io.dortanor.app.net.NetworkModule

object CurrentUser {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val _role = MutableStateFlow<String?>(null)
    val role: StateFlow<String?> = _role.asStateFlow()

    private val _userId = MutableStateFlow<String?>(null)
    val userId: StateFlow<String?> = _userId.asStateFlow()

    /**
     * Fire-and-forget on the IO scope; a failed request leaves the previous values untouched.
     */
    fun refresh() {
        scope.launch {
            runCatching { NetworkModule.api.me() }.onSuccess { me ->
                _role.value = me.role
                _userId.value = me.userId
            }
        }
    }

    /**
     * Reads the current value, so it is false until a refresh has succeeded.
     */
    val isAdmin: Boolean get() = _role.value == "admin"

    fun clear() {
        _role.value = null
        _userId.value = null
    }
}
