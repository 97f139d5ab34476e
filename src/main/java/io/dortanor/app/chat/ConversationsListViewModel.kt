package io.dortanor.app.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.dortanor.app.auth.AuthRepository
import io.dortanor.app.net.ChannelDTO
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.DeliveryDTO
import io.dortanor.app.push.UnreadTracker
import io.dortanor.app.storage.ChatDiskCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads the user's conversations and channels merged into one list ordered by
 * last activity, and keeps a most-recent-message preview per conversation for
 * the list row. The self-chat is created on first use and then shows up in the
 * list alongside the rest.
 */
class ConversationsListViewModel(app: Application) : AndroidViewModel(app) {
    private val convs = ConversationRepository()
    private val messages = MessagesRepository(app)
    private val channelRepo = ChannelRepository(app)

    sealed interface ListState {
        data object Loading : ListState
        data class Ready(val items: List<Item>, val meUserId: String?) : ListState
        data class Error(val message: String) : ListState
    }

    /** A single row in the unified Conversations list — either a chat or a
     * channel. Both expose the fields the screen actually renders. */
    sealed interface Item {
        val id: String
        val updatedAt: String
        data class Conv(val dto: ConversationDTO) : Item {
            override val id: String get() = dto.id
            override val updatedAt: String get() = dto.updatedAt
        }
        data class Chan(val dto: ChannelDTO) : Item {
            override val id: String get() = dto.id
            override val updatedAt: String get() = dto.updatedAt
        }
    }

    /** A short preview of the most recent message in a conversation, shown as the
     * row's snippet under the title. `text` is empty when there is nothing
     * readable to show (e.g. a message deleted for everyone). */
    data class LastMessagePreview(
        val text: String,
        val sentAt: String,
        val mine: Boolean,
        val isDeleted: Boolean,
        val delivery: DeliveryDTO?,
    )

    private val _state = MutableStateFlow<ListState>(ListState.Loading)
    val state: StateFlow<ListState> = _state.asStateFlow()

    private val _previews = MutableStateFlow<Map<String, LastMessagePreview>>(emptyMap())
    val previews: StateFlow<Map<String, LastMessagePreview>> = _previews.asStateFlow()

    init {
        // Show the on-disk snapshot right away, then refresh from the network
        // below. Skipped when empty so the screen stays in the Loading state.
        val app = getApplication<Application>()
        val cachedConvs = ChatDiskCache.loadConversations(app)
        if (cachedConvs.isNotEmpty()) {
            val meUserId = AuthRepository.get(app).currentSession()?.userId
            // The snapshot holds conversations only, so channels appear after the first refresh.
            val items = cachedConvs.map { Item.Conv(it) }.sortedByDescending { it.updatedAt }
            _state.value = ListState.Ready(items, meUserId)
        }
        refresh()
        // Ensure the self-chat exists, then re-fetch so it appears in the list.
        viewModelScope.launch {
            // If this fails, the error is dropped and the list from the first refresh stays. Both
            // refreshes can run at once, and whichever finishes last sets the state.
            runCatching { convs.getOrCreateSelfChat() }.onSuccess { refresh() }
        }
    }

    /** Removes the current user from the conversation. */
    fun leaveConversation(conversationId: String) {
        val app = getApplication<Application>()
        // With no session, nothing happens and the caller is not told.
        val userId = AuthRepository.get(app).currentSession()?.userId ?: return
        viewModelScope.launch {
            // On failure the list is left as it was.
            runCatching { convs.removeMember(conversationId, userId) }
                .onSuccess { refresh() }
        }
    }

    /** Marks the newest messages of the conversation read and clears its unread count. */
    fun markRead(conversationId: String) {
        UnreadTracker.clear(conversationId)
        viewModelScope.launch {
            runCatching { messages.markRead(messages.listRecent(conversationId).map { it.id }) }
        }
    }

    fun deleteConversationForAll(conversationId: String) {
        viewModelScope.launch {
            runCatching { convs.deleteForAll(conversationId) }
                .onSuccess { refresh() }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val app = getApplication<Application>()
            val meUserId = AuthRepository.get(app).currentSession()?.userId
            // The two lists load independently: a failed conversation fetch
            // must not hide the channels, and vice versa.
            val convResult = runCatching { convs.list() }
            val chanResult = runCatching { channelRepo.list() }
            val convList = convResult.getOrNull()
            val chanList = chanResult.getOrNull()
            val items = ((convList ?: emptyList()).map { Item.Conv(it) } +
                (chanList ?: emptyList()).map { Item.Chan(it) })
                .sortedByDescending { it.updatedAt }
            _state.value =
                if (convResult.isFailure && chanResult.isFailure) {
                    // Both fetches failed. If a list is already shown, leave it
                    // up rather than replace it with an error; otherwise show
                    // the error.
                    val current = _state.value
                    if (current is ListState.Ready) current else {
                        // The message always comes from the conversation fetch, even though the
                        // channel fetch failed too.
                        ListState.Error(convResult.exceptionOrNull()?.message ?: "load failed")
                    }
                } else {
                    // If only one fetch failed, its side counts as empty, so rows of that kind
                    // already on screen disappear until a later refresh succeeds.
                    ListState.Ready(items, meUserId)
                }
            // Re-save the fetched conversations so the snapshot stays fresh.
            if (convList != null) {
                ChatDiskCache.saveConversations(getApplication<Application>(), convList)
            }

            // Without a fresh conversation list the previews are left as they are.
            if (convList == null) return@launch

            // Find the most recent message for each conversation, one at a time:
            // from the network, otherwise from the snapshot when we hold it.
            // Conversations without a message keep their previous preview, if any.
            val updated = _previews.value.toMutableMap()
            for (c in convList) {
                // The network's newest message (with its current delivery) wins; a failed lookup
                // falls back to the last cached entry instead of aborting the loop.
                val m = runCatching { messages.listRecent(c.id, 1) }.getOrNull()?.firstOrNull()
                    ?: ChatDiskCache.loadMessages(app, c.id).lastOrNull()
                    ?: continue
                // Deleted-for-all messages get no preview text.
                val text = when {
                    m.deletedForAllAt != null -> ""
                    m.contentType == "application/vnd.dortanor.call-log" ->
                        callLogPreview(messages.decodePlaintext(m))
                    m.contentType == "application/vnd.dortanor.contact" -> "📇 Contact"
                    // A prefix match, so any location subtype gets the same label.
                    m.contentType.startsWith("application/vnd.dortanor.location") -> "📍 Location"
                    m.contentType == "application/vnd.dortanor.sticker" -> "🐊 Sticker"
                    else -> messages.decodePlaintext(m)?.take(120).orEmpty()
                }
                updated[c.id] = LastMessagePreview(
                    text = text,
                    sentAt = m.sentAt,
                    mine = m.senderUserId == meUserId,
                    isDeleted = m.deletedForAllAt != null,
                    delivery = m.delivery,
                )
            }
            // Published once after the loop, so no preview appears until every conversation has
            // been looked up.
            _previews.value = updated
        }
    }
}
