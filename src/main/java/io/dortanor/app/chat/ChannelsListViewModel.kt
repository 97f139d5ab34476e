package io.dortanor.app.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.dortanor.app.net.ChannelDTO
import io.dortanor.app.net.RealtimeClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Channel roster as a StateFlow with explicit refresh() and unsubscribe().
 * Refreshes on open and on any ChannelPost / ChannelEpochBumped realtime event.
 */
class ChannelsListViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ChannelRepository(app)

    data class State(
        val loading: Boolean = false,
        val channels: List<ChannelDTO> = emptyList(),
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            // Collection runs in viewModelScope, so it stops when the ViewModel is cleared; each
            // matching event starts its own refresh.
            RealtimeClient.events.collect { ev ->
                if (ev is RealtimeClient.Event.ChannelPost || ev is RealtimeClient.Event.ChannelEpochBumped) refresh()
            }
        }
    }

    /** The running refresh: a newer one cancels it, so an older list never replaces a newer one. */
    private var refreshJob: Job? = null

    fun refresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val list = withContext(Dispatchers.IO) { repo.list() }
                _state.value = _state.value.copy(loading = false, channels = list)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                // On failure the previous channel list is kept and only error is set, which is
                // null if the exception has no message.
                _state.value = _state.value.copy(loading = false, error = e.message)
            }
        }
    }

    /** Unsubscribe from a channel, then refresh the roster. */
    fun unsubscribe(id: String, then: () -> Unit = {}) {
        viewModelScope.launch {
            // A failure is shown as the error; the roster refresh and then() run only after success.
            runCatching { withContext(Dispatchers.IO) { repo.unsubscribe(id) } }
                .onFailure { _state.value = _state.value.copy(error = it.message); return@launch }
            refresh(); then()
        }
    }
}
