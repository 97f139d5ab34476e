package io.dortanor.app.push

import io.dortanor.app.net.RealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Conversations with messages that arrived while they were not open, in arrival order (oldest
 * first), and how many arrived in each. Fed by the realtime inbox events; opening a conversation
 * clears its entry.
 */
object UnreadTracker {
    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val counts: StateFlow<Map<String, Int>> = _counts.asStateFlow()
    private val _unread = MutableStateFlow<List<String>>(emptyList())
    val unread: StateFlow<List<String>> = _unread.asStateFlow()

    @Volatile private var open: String? = null
    private var job: Job? = null

    fun start() {
        if (job?.isActive == true) return
        job = CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            RealtimeClient.events.collect { e ->
                if (e is RealtimeClient.Event.InboxUpdated && e.cause == "message") {
                    val id = e.conversationId ?: return@collect
                    if (id != open) add(id)
                }
            }
        }
    }

    @Synchronized private fun add(id: String) {
        _counts.value = _counts.value + (id to (_counts.value[id] ?: 0) + 1)
        if (id !in _unread.value) _unread.value = _unread.value + id
    }

    @Synchronized fun clear(conversationId: String) {
        _counts.value = _counts.value - conversationId
        _unread.value = _unread.value - conversationId
    }

    fun markOpen(conversationId: String) {
        open = conversationId
        clear(conversationId)
    }

    fun markClosed(conversationId: String) {
        if (open == conversationId) open = null
    }

    fun currentlyOpen(): String? = open
}
