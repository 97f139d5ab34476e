/*
 * Exposes the blocked-user list and the last error message as read-only StateFlows, loading the
 * list when constructed and reloading it after each successful unblock. Repository calls run in
 * viewModelScope, and failures are stored in error rather than thrown.
 */
package io.dortanor.app.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.dortanor.app.net.BlockDTO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Blocked users. Lists who I've blocked + Unblock per row.
 */
class BlocksViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ProfileRepository()
    private val _blocks = MutableStateFlow<List<BlockDTO>>(emptyList())
    val blocks: StateFlow<List<BlockDTO>> = _blocks.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Each load clears the old error first; if the load fails, the previously loaded list
            // stays in place.
            _error.value = null
            runCatching { repo.listBlocks() }
                .onSuccess { _blocks.value = it }
                .onFailure { _error.value = it.message ?: "load failed" }
        }
    }

    fun unblock(userId: String) {
        viewModelScope.launch {
            // After a successful unblock, the whole list is fetched again instead of the row being
            // removed locally.
            runCatching { repo.unblock(userId) }
                .onSuccess { refresh() }
                .onFailure { _error.value = it.message ?: "unblock failed" }
        }
    }
}
