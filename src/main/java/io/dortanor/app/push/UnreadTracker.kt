package io.dortanor.app.push

import io.dortanor.app.net.RealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Conversations with new messages, oldest first, from the realtime inbox events; the one being
 * read is never counted.
 */
object UnreadTracker {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _unread = MutableStateFlow<List<String>>(emptyList())
    val unread: StateFlow<List<String>> = _unread.asStateFlow()
    @Volatile private var open: String? = null
    @Volatile private var started = false

    fun start() {
        if (started) return
        started = true
        scope.launch {
            RealtimeClient.events.collect { ev ->
                if (ev !is RealtimeClient.Event.InboxUpdated || (ev.cause != null && ev.cause != "message")) return@collect
                val id = ev.conversationId ?: return@collect
                if (id != open && id !in _unread.value) _unread.value = _unread.value + id
            }
        }
    }

    fun currentlyOpen(): String? = open

    /** The conversation is on screen: it is read. */
    fun markOpen(conversationId: String) {
        open = conversationId
        _unread.value = _unread.value - conversationId
    }

    fun markClosed(conversationId: String) {
        if (open == conversationId) open = null
    }
}
