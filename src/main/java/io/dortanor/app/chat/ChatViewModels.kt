/*
 * Runs one open chat screen and turns call-log JSON into one-line previews. ConversationViewModel
 * keeps the conversation, members, messages, typing users, reply/edit target and scheduled sends
 * as StateFlows. open() shows the disk snapshot at once, and reload() then fetches members, the
 * newest page and scheduled sends in separate coroutines. Each send goes through post(): a local
 * echo is added at the end of the list and attachments are uploaded, then the echo is swapped for
 * the server's message, or kept on failure so retry() can resend it. Almost every action returns
 * silently until open() has set a conversation id.
 */
package io.dortanor.app.chat

import android.net.Uri
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.dortanor.app.auth.AuthRepository
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.MemberDTO
import io.dortanor.app.net.MessageDTO
import io.dortanor.app.net.ScheduledMessageDTO
import io.dortanor.app.storage.ChatDiskCache
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Human-readable preview of a call-log JSON payload.
 * Falls back to a plain call label for missing, blank or unparsable input.
 */
internal fun callLogPreview(raw: String?): String {
    // Null or blank input gives the plain label without parsing.
    if (raw.isNullOrBlank()) return "📞 Call"
    // Text that is not JSON, or JSON that is not an object, makes jsonObject throw; runCatching
    // turns that into null and the plain label.
    val o = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()
        ?: return "📞 Call"
    // Missing fields fall back to audio, an empty status (the else branch) and zero seconds; a
    // non-integer duration also counts as zero.
    val media = o["media"]?.jsonPrimitive?.contentOrNull ?: "audio"
    val status = o["status"]?.jsonPrimitive?.contentOrNull ?: ""
    val dur = o["duration_s"]?.jsonPrimitive?.intOrNull ?: 0
    val icon = if (media == "video") "📹" else "📞"
    // For example, status "ended" with media "video" and duration 125 gives "📹 Call · 2:05";
    // "ended" with duration 0 drops the time.
    return when (status) {
        "ended" -> if (dur > 0) "$icon Call · %d:%02d".format(dur / 60, dur % 60) else "$icon Call"
        "missed" -> "📵 Missed call"
        "busy" -> "⚠️ Busy"
        "declined" -> "⛔ Declined"
        "failed" -> "⚠️ Failed call"
        else -> "$icon Call"
    }
}

/**
 * One open conversation: its members, its history (oldest first, local echoes of sends in flight
 * last), typing, reply/edit state, scheduled sends, and the actions on its messages.
 */
class ConversationViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * decoder below hands out this same repository instance.
     */
    internal val msgs = MessagesRepository(app)
    val decoder: MessagesRepository get() = msgs
    private val convs = ConversationRepository()

    /**
     * Read from the session on every access, so it follows sign-in changes.
     */
    val meUserId: String? get() = AuthRepository.get(getApplication()).currentSession()?.userId
    /**
     * Null until open(); most methods below return early while it is null.
     */
    var currentConversationId: String? = null
        private set

    private val _conversation = MutableStateFlow<ConversationDTO?>(null)
    val conversation: StateFlow<ConversationDTO?> = _conversation.asStateFlow()
    private val _members = MutableStateFlow<List<MemberDTO>>(emptyList())
    val members: StateFlow<List<MemberDTO>> = _members.asStateFlow()
    private val _messages = MutableStateFlow<List<MessageDTO>>(emptyList())
    val messages: StateFlow<List<MessageDTO>> = _messages.asStateFlow()
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _typingUserIds = MutableStateFlow<Set<String>>(emptySet())
    val typingUserIds: StateFlow<Set<String>> = _typingUserIds.asStateFlow()
    private val _replyingTo = MutableStateFlow<MessageDTO?>(null)
    val replyingTo: StateFlow<MessageDTO?> = _replyingTo.asStateFlow()
    private val _editing = MutableStateFlow<MessageDTO?>(null)
    val editing: StateFlow<MessageDTO?> = _editing.asStateFlow()
    private val _scheduled = MutableStateFlow<List<ScheduledMessageDTO>>(emptyList())
    val scheduled: StateFlow<List<ScheduledMessageDTO>> = _scheduled.asStateFlow()

    /**
     * Ids already reported read. It is never cleared, so a later refresh does not report them
     * again.
     */
    private val markedRead = mutableSetOf<String>()
    /**
     * Set once loadOlder gets an empty page, after which loadOlder sends no more requests.
     */
    private var noOlder = false
    /**
     * Epoch milliseconds of the last typing signal, used for the 3-second throttle.
     */
    private var lastTypingSent = 0L

    init {
        // Every new history is written to the disk snapshot.
        viewModelScope.launch { messages.collect(MessageCollector(this@ConversationViewModel)) }
    }

    /** Shows the disk snapshot of [id] at once, then loads members, history and scheduled sends. */
    fun open(id: String) {
        // Opening the conversation already shown does nothing, so its list is not reset to the
        // snapshot.
        if (currentConversationId == id) return
        currentConversationId = id
        // The snapshot replaces whatever conversation was shown before, ahead of any network
        // result.
        _messages.value = ChatDiskCache.loadMessages(getApplication(), id)
        reload()
    }

    /** Loads members, history and scheduled sends again: on return to the screen and on its realtime events. */
    fun reload() {
        val id = currentConversationId ?: return
        // The three loads run side by side and are not awaited, so they can finish in any order.
        viewModelScope.launch {
            runCatching { convs.get(id) }
                .onSuccess { (c, m) -> _conversation.value = c; _members.value = m }
                .onFailure { _error.value = it.message ?: "load failed" }
        }
        refreshHistory()
        loadScheduled()
    }

    /** Reloads the newest page, keeps older pages already loaded, and marks others' messages read. */
    fun refreshHistory() {
        val id = currentConversationId ?: return
        viewModelScope.launch {
            val page = runCatching { msgs.listRecent(id) }.getOrElse { _error.value = it.message; return@launch }
            // Reversed so the page runs oldest first, like the list it joins.
            val fresh = page.reversed()
            val freshIds = fresh.map { it.id }.toSet()
            val oldest = fresh.firstOrNull()?.sentAt
            // Keeps loaded server messages that are missing from the fresh page and older than its
            // oldest one, comparing sentAt as strings. Example: loaded A(09:00), B(10:00) and
            // fresh B, C(11:00) give A, B, C, then the echoes. An empty page keeps all of them.
            val older = _messages.value.filter {
                !it.isLocalEcho() && it.id !in freshIds && (oldest == null || it.sentAt < oldest)
            }
            val echoes = _messages.value.filter { it.isLocalEcho() }
            _messages.value = older + fresh + echoes
            // LocalEchoStore is given the ids of the echoes still on screen.
            LocalEchoStore.reconcile(echoes.map { it.id }.toSet())
            // The newest fresh message is saved as the last one seen in this conversation.
            fresh.lastOrNull()?.let { LastSeenMarker.save(getApplication(), id, it.id) }
            val me = meUserId
            val unread = fresh.filter { it.senderUserId != me && it.id !in markedRead }.map { it.id }
            // If markRead fails, the ids stay out of markedRead, so the next refresh reports them
            // again.
            if (unread.isNotEmpty()) runCatching { msgs.markRead(unread) }.onSuccess { markedRead += unread }
        }
    }

    /** Prepends the page before the oldest loaded message. */
    fun loadOlder() {
        val id = currentConversationId ?: return
        // The anchor is the oldest server message. With nothing loaded, or only echoes, no request
        // is made.
        val before = _messages.value.firstOrNull { !it.isLocalEcho() }?.sentAt ?: return
        if (noOlder) return
        viewModelScope.launch {
            val page = runCatching { msgs.listBefore(id, before) }.getOrNull() ?: return@launch
            // The empty page still passes through the merge below, which then adds nothing.
            if (page.isEmpty()) noOlder = true
            val known = _messages.value.map { it.id }.toSet()
            // Messages already shown are dropped before the page is prepended oldest first.
            _messages.value = page.reversed().filter { it.id !in known } + _messages.value
        }
    }

    /**
     * Sends [text] (or saves the edit in progress); a local echo shows until the server answers. Picked
     * [images] and [files] are uploaded first, their progress shown under the echo, and their keys sent.
     */
    fun send(
        text: String,
        contentType: String = "text/plain",
        images: List<Uri> = emptyList(),
        files: List<Pair<Uri, String>> = emptyList(),
        quality: MediaQuality = MediaQualityPreference.default.value,
    ) {
        val id = currentConversationId ?: return
        val edited = _editing.value
        // In edit mode, only the text changes: the message keeps its attachment ids, and new
        // images, files and contentType are ignored.
        if (edited != null) {
            _editing.value = null
            viewModelScope.launch {
                runCatching { msgs.edit(id, edited.id, text, attachmentIds = edited.attachments.map { it.id }) }
                    .onSuccess { refreshHistory() }
                    .onFailure { _error.value = it.message ?: "edit failed" }
            }
            return
        }
        val replyTo = _replyingTo.value
        // The reply target is cleared at once, so the composer resets even if the send fails
        // later.
        _replyingTo.value = null
        post(id, text, contentType, replyTo?.id, images, files, quality)
    }

    /** A failed send's attachments: how many of its [PendingUploadStore] entries are images, the entries, the quality. */
    private val failedUploads = mutableMapOf<String, Triple<Int, List<PendingUploadStore.Entry>, MediaQuality>>()

    /** Sends a failed send's text and attachments again; its local echo gives way to a new one. */
    fun retry(localId: String) {
        val id = currentConversationId ?: return
        // Retry needs both the echo and its text in LocalEchoStore; if either is gone, nothing
        // happens.
        val echo = _messages.value.firstOrNull { it.id == localId } ?: return
        val text = LocalEchoStore.get(localId) ?: return
        _messages.value = _messages.value - echo
        LocalEchoStore.remove(localId)
        // Entries list images first, so the count splits them. For example, 2 images and 1 file
        // give take(2) as images and drop(2) as files. With no record, the retry sends text only.
        val (imageCount, entries, quality) = failedUploads.remove(localId) ?: Triple(0, emptyList(), MediaQualityPreference.default.value)
        post(id, text, echo.contentType, echo.replyToMessageId, entries.take(imageCount).map { it.localUri },
            entries.drop(imageCount).map { it.localUri to it.mime }, quality)
    }

    private fun post(
        id: String, text: String, contentType: String, replyToId: String?,
        images: List<Uri> = emptyList(), files: List<Pair<Uri, String>> = emptyList(),
        quality: MediaQuality = MediaQualityPreference.default.value,
    ) {
        _error.value = null
        // The random UUID makes every echo id distinct.
        val localId = LocalEchoStore.LOCAL_ID_PREFIX + UUID.randomUUID()
        LocalEchoStore.put(localId, text)
        // The echo carries no text: post() puts it in LocalEchoStore under the echo id, and
        // retry() reads it back from there.
        val echo = MessageDTO(
            id = localId, conversationId = id, senderUserId = meUserId.orEmpty(),
            contentType = contentType, sentAt = Instant.now().toString(), replyToMessageId = replyToId,
        )
        _messages.value = _messages.value + echo
        // Images are labelled image/jpeg. A video starts at Compressing only when the quality is
        // Compressed.
        PendingUploadStore.put(localId, images.map { PendingUploadStore.Entry(it, "image/jpeg", PendingUploadStore.Stage.Uploading, 0f) } +
            files.map { (u, m) ->
                val compress = m.startsWith("video/") && quality == MediaQuality.Compressed
                PendingUploadStore.Entry(u, m, if (compress) PendingUploadStore.Stage.Compressing else PendingUploadStore.Stage.Uploading, 0f)
            })
        viewModelScope.launch {
            runCatching {
                // coroutineScope waits for all upload children, so an upload failure reaches
                // runCatching and the send is skipped.
                val ups = coroutineScope { uploadAttachments(images, files, getApplication(), quality, echo) }
                msgs.send(id, text, contentType, ups.map { it.id }, ups.map { it.id to it.key }, replyToId)
            }
                .onSuccess { sent ->
                    _messages.value = _messages.value.map { if (it.id == localId) sent else it }.distinctBy { it.id }
                    LocalEchoStore.remove(localId)
                }
                .onFailure {
                    _error.value = it.message ?: "send failed"
                    // The entries must be read here, before the removal below, or retry would find
                    // no attachments.
                    failedUploads[localId] = Triple(images.size, PendingUploadStore.get(localId).orEmpty(), quality)
                }
            // Runs after both success and failure.
            PendingUploadStore.remove(localId)
        }
    }

    fun sendAttachments(images: List<Uri>, files: List<Pair<Uri, String>>, text: String, quality: MediaQuality) =
        send(text, images = images, files = files, quality = quality)

    fun sendLocation(json: String) = send(json, LOCATION_TYPE)

    fun sendContact(c: ContactPayload) = send(payloadJson.encodeToString(ContactPayload.serializer(), c), CONTACT_TYPE)

    fun sendSticker(p: PanelPick.Sticker) =
        send(payloadJson.encodeToString(StickerPick.serializer(), StickerPick(p.pack, p.id, p.ext)), STICKER_TYPE)

    /** Keeps the draft and tells the others I am typing, at most every 3 seconds. */
    fun onComposerChanged(text: String) {
        val id = currentConversationId ?: return
        DraftStore.set(getApplication(), id, text)
        val now = System.currentTimeMillis()
        // The draft is saved even when empty, but typing is not signalled. Example: signals go out
        // at 0 ms and 3500 ms, while a change at 2000 ms is skipped.
        if (text.isEmpty() || now - lastTypingSent < 3_000) return
        lastTypingSent = now
        // A failed typing signal is ignored.
        viewModelScope.launch { runCatching { msgs.publishTyping(id) } }
    }

    /** Someone else is typing: shown for 5 seconds after their last signal. */
    fun onTypingReceived(userId: String) {
        // My own typing signals are not shown.
        if (userId == meUserId) return
        _typingUserIds.value = _typingUserIds.value + userId
        // Each signal starts its own 5-second removal.
        viewModelScope.launch {
            delay(5_000)
            _typingUserIds.value = _typingUserIds.value - userId
        }
    }

    /**
     * Editing and replying exclude each other: starting one clears the other.
     */
    fun startEdit(msg: MessageDTO) { _replyingTo.value = null; _editing.value = msg }
    fun startReply(msg: MessageDTO) { _editing.value = null; _replyingTo.value = msg }
    fun cancelCompose() { _editing.value = null; _replyingTo.value = null }

    /** Deletes my message for everyone. */
    fun deleteMessage(id: String) {
        val convId = currentConversationId ?: return
        viewModelScope.launch {
            runCatching { msgs.deleteMessage(convId, id) }
                .onSuccess { refreshHistory() }
                .onFailure { _error.value = it.message ?: "delete failed" }
        }
    }

    /** Adds my [emoji] reaction, or removes it when I already reacted with it. */
    fun toggleReaction(msg: MessageDTO, emoji: String) {
        val c = _conversation.value ?: return
        val already = msg.reactions.any { it.emoji == emoji && meUserId in it.userIds }
        viewModelScope.launch { toggleReaction(already, c, msg, emoji) }
    }

    /** Re-encrypts [msg]'s text for conversation [destId]. */
    fun forward(msg: MessageDTO, destId: String) {
        val id = currentConversationId ?: return
        // A message whose plaintext cannot be decoded is not forwarded.
        val text = msgs.decodePlaintext(msg) ?: return
        // The text is already decrypted, so an envelope is forwarded as plain text; other content
        // types are kept.
        val contentType = if (msg.contentType == "application/x-dortanor-envelope+json") "text/plain" else msg.contentType
        viewModelScope.launch {
            runCatching { msgs.forward(id, msg.id, destId, text, contentType, attachmentIds = msg.attachments.map { it.id }) }
                .onSuccess { if (destId == id) refreshHistory() }
                .onFailure { _error.value = it.message ?: "forward failed" }
        }
    }

    /** Holds [text] on the server until [atRfc3339]. */
    fun schedule(text: String, atRfc3339: String) {
        val id = currentConversationId ?: return
        val replyTo = _replyingTo.value
        // A scheduled send uses up the pending reply target, just as send() does.
        _replyingTo.value = null
        viewModelScope.launch {
            runCatching { msgs.schedule(id, text, atRfc3339, replyToMessageId = replyTo?.id) }
                .onSuccess { loadScheduled() }
                .onFailure { _error.value = it.message ?: "schedule failed" }
        }
    }

    fun loadScheduled() {
        val id = currentConversationId ?: return
        // A failure here is ignored, and the previous list stays.
        viewModelScope.launch { runCatching { msgs.listScheduled(id) }.onSuccess { _scheduled.value = it } }
    }

    /**
     * The id is the scheduled message's, so this call does not need an open conversation.
     */
    fun cancelScheduled(id: String) {
        viewModelScope.launch {
            runCatching { msgs.cancelScheduled(id) }
                .onSuccess { loadScheduled() }
                .onFailure { _error.value = it.message ?: "cancel failed" }
        }
    }
}
