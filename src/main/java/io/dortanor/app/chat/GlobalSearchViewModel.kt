package io.dortanor.app.chat

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import io.dortanor.app.net.ChannelDTO
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.DortanorApi
import io.dortanor.app.net.GlobalSearchRequest
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.privacy.PrivateChatsPreference

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the global search screen. Once the query reaches a minimum length
 * ([autoMinChars]), the viewmodel fires a debounced `globalSearch` request and
 * exposes the combined user + channel results. A search can also be forced
 * regardless of length.
 */
class GlobalSearchViewModel(app: Application) : AndroidViewModel(app) {

    /** A user match. */
    data class UserHit(
        val userId: String,
        val displayName: String,
        val username: String?,
        val avatarId: String?,
        val matchKind: String,
    )

    /** A channel match. */
    data class ChannelHit(
        val id: String,
        val displayName: String,
        val description: String,
        val kind: String,
    )

    sealed interface State {
        data object Idle : State
        data object Loading : State
        data class Ready(val users: List<UserHit>, val channels: List<ChannelHit>) : State
        data class Error(val message: String) : State
        /** Below the auto-search threshold — only a forced search
         *  triggers a lookup. */
        data object TooShort : State
    }

    /** The user's own conversations and subscribed channels whose title holds the query. */
    data class LocalHits(val conversations: List<ConversationDTO> = emptyList(), val channels: List<ChannelDTO> = emptyList())

    private val api: DortanorApi = NetworkModule.api
    private val channels: ChannelRepository = ChannelRepository(app)

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private var mine = LocalHits()
    private var localQuery = ""
    private val _local = MutableStateFlow(LocalHits())
    val local: StateFlow<LocalHits> = _local.asStateFlow()

    init {
        viewModelScope.launch {
            mine = LocalHits(runCatching { ConversationRepository().list() }.getOrDefault(emptyList()),
                runCatching { channels.list() }.getOrDefault(emptyList()))
            matchLocal(localQuery)
        }
    }

    /** Hidden chats, and private ones while private chats are hidden, are left out as in the list. */
    private fun matchLocal(q: String) {
        localQuery = q
        _local.value = if (q.isEmpty()) LocalHits() else LocalHits(
            mine.conversations.filter {
                it.displayName.contains(q, ignoreCase = true) && !HiddenConversationsPreference.isHidden(it.id) &&
                    !(PrivateChatsPreference.effectivePrivateHidden.value && PrivateChatsPreference.isPrivate(it.id))
            },
            mine.channels.filter { it.displayName.contains(q, ignoreCase = true) },
        )
    }

    private var inFlight: Job? = null
    private val autoMinChars = 5

    /** Called when the query changes. Auto-searches once the query reaches
     *  [autoMinChars]; below the threshold, the state becomes TooShort and
     *  any in-flight search is cancelled. */
    fun onQueryChanged(q: String) {
        // Length is checked after trimming, so "  abcd " counts as 4 characters and gives
        // TooShort. A whitespace-only query counts as empty.
        val s = q.trim()
        matchLocal(s)
        when {
            s.isEmpty() -> { _state.value = State.Idle; inFlight?.cancel() }
            // Cancelled so a pending search for an earlier, longer query does not replace
            // TooShort.
            s.length < autoMinChars -> { _state.value = State.TooShort; inFlight?.cancel() }
            else -> launchSearch(s)
        }
    }

    /** Forced search. Bypasses the length minimum, but still debounces
     *  like auto-search. */
    fun forceSearch(q: String) {
        val s = q.trim()
        if (s.isEmpty()) { _state.value = State.Idle; return }
        launchSearch(s)
    }

    private fun launchSearch(query: String) {
        // Cancel first so only the latest query's search keeps running and sets the state.
        inFlight?.cancel()
        // Loading is shown at once, covering the debounce wait as well as the request.
        _state.value = State.Loading
        inFlight = viewModelScope.launch {
            // Debounce: a newer query cancels this job while it waits, so only a query left
            // unchanged for 180 ms reaches the network.
            delay(180)
            runCatching { api.globalSearch(GlobalSearchRequest(query)) }
                .onSuccess { r ->
                    _state.value = State.Ready(
                        users = r.users.map { UserHit(it.userId, it.displayName, it.username, it.avatarId, it.matchKind) },
                        channels = r.channels.map { ChannelHit(it.id, it.displayName, it.description, it.kind) },
                    )
                }
                .onFailure { t ->
                    // A search cancelled for a newer query leaves the state to that query.
                    if (t is CancellationException) throw t
                    _state.value = State.Error(t.message ?: "search failed")
                }
        }
    }

    /** Subscribe to a channel, ignoring failures, then open it via
     *  [onOpen]. */
    fun subscribeAndOpen(channelId: String, onOpen: (channelId: String) -> Unit) {
        viewModelScope.launch {
            // A failed subscribe is swallowed, so onOpen always runs with the same id.
            runCatching { channels.subscribe(channelId) }
            onOpen(channelId)
        }
    }
}
