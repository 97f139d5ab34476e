package io.dortanor.app.net

import android.util.Log

import io.dortanor.app.storage.SessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Singleton WebSocket client that subscribes to /v1/ws while a session token is
 * available. It owns the OkHttp socket lifecycle and fans decoded events out
 * through [events].
 */
object RealtimeClient {
    /**
     * Unknown keys are ignored so extra server fields neither fail the envelope nor fail the
     * payloads.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps a failing frame coroutine from cancelling the loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** High-level discrete events that the rest of the app reacts to. */
    sealed interface Event {
        data class Typing(val conversationId: String?, val userId: String?) : Event
        data class CallInvite(val payload: CallInvitePayload) : Event
        data class CallAnswered(val payload: CallAnswerPayload) : Event
        data class CallIce(val payload: CallIcePayload) : Event
        data class CallEnded(val payload: CallEndPayload) : Event
        data class CallDeclined(val payload: CallEndPayload) : Event
        data class ChannelPost(val payload: ChannelPostPayload) : Event
        data class ChannelEpochBumped(val payload: ChannelEpochBumpedPayload) : Event
        data class InboxUpdated(val conversationId: String?, val cause: String?) : Event
        data class ConversationDeletedForAll(val conversationId: String?) : Event
        /** Server greeting received on the socket. */
        data object Welcome : Event
    }

    /**
     * replay = 1 hands a new collector the most recent event, such as a call invite, and 16 extra
     * slots let bursts queue before emit suspends.
     */
    private val _events = MutableSharedFlow<Event>(
        replay = 1,
        extraBufferCapacity = 16,
    )
    val events: SharedFlow<Event> = _events.asSharedFlow()

    /** Hands the collectors an event for a change this device made outside the screen that shows it. */
    internal suspend fun emitLocal(event: Event) = _events.emit(event)

    /** Session store used by the socket loop for the bearer token. */
    @Volatile private var sessions: SessionStore? = null

    private var loopJob: Job? = null
    private var currentSocket: WebSocket? = null

    /** Provides the session store the bearer token is read from. */
    fun init(sessions: SessionStore) {
        this.sessions = sessions
    }

    /**
     * Start (or resume after sign-in) the long-lived WS loop. Safe to call
     * multiple times; an existing loop is left alone. The loop reconnects on
     * disconnect with exponential backoff (1s, 2s, 4s — capped at 30s).
     */
    fun start() {
        // A running loop is kept. Once the loop has been cancelled by stop(), a new one is
        // launched.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch { reconnectLoop() }
    }

    /** Stop the loop and close the socket. */
    fun stop() {
        loopJob?.cancel()
        loopJob = null
        currentSocket?.close(1000, "client stop")
        currentSocket = null
        // Clearing the replay slot keeps a collector attached after a later start() from receiving
        // an event from the previous session.
        _events.resetReplayCache()
    }

    // ---- socket loop ------------------------------------------------------

    private suspend fun reconnectLoop() {
        var backoff = 1_000L
        while (true) {
            val token = sessions?.load()?.accessToken
            // Missing or blank token: the backoff is left as it was, and the store is re-read
            // every 2 s.
            if (token.isNullOrBlank()) {
                // No token yet — wait for sign-in. Re-poll cheaply.
                delay(2_000L)
                continue
            }
            val ok = runSession(token)
            // A session that reached onOpen resets the wait to 1 s. Back-to-back failures wait 1,
            // 2, 4, 8, 16, then 30 s from then on.
            if (ok) backoff = 1_000L
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(30_000L)
        }
    }

    /**
     * Open one socket; blocks until it closes. Returns true if we ever
     * received onOpen (so the caller knows whether to reset backoff).
     */
    private suspend fun runSession(token: String): Boolean {
        val url = io.dortanor.app.BuildConfig.DORTANOR_BASE_URL
            .replaceFirst("http://", "ws://")
            .replaceFirst("https://", "wss://")
            .trimEnd('/') + "/v1/ws"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()

        var opened = false
        var closed = false
        // Frames queue here and one coroutine decodes and emits them in the order they arrived.
        val frames = Channel<String>(Channel.UNLIMITED)
        scope.launch { for (text in frames) parseAndEmit(text) }

        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened = true
                currentSocket = webSocket
                Log.i("RealtimeClient", "ws open")
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Queued, so a suspended emit never holds the OkHttp reader thread.
                frames.trySend(text)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Events arrive as JSON text frames; binary frames aren't expected.
                Log.w("RealtimeClient", "unexpected binary frame at realtime root (${bytes.size} bytes)")
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i("RealtimeClient", "ws closing code=$code reason=$reason")
                // Echoing the close completes the handshake. The loop treats onClosing as the end
                // of the session, so it does not wait for onClosed.
                webSocket.close(code, reason)
                closed = true
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w("RealtimeClient", "ws failure: ${t.message}")
                closed = true
            }
        }

        // Stored before onOpen so stop() can also close a socket that is still connecting.
        currentSocket = NetworkModule.okHttp.newWebSocket(request, listener)
        // Suspend until the listener signals close by polling the flag.
        // Closing the queue, also when stop() cancels the loop, ends its coroutine once it is drained.
        try { while (!closed) delay(500) } finally { frames.close() }
        currentSocket = null
        return opened
    }

    // ---- frame parsing ----------------------------------------------------

    private suspend fun parseAndEmit(text: String) {
        // An undecodable frame is logged with at most its first 200 characters, and then dropped.
        val wire = try {
            json.decodeFromString(WireEvent.serializer(), text)
        } catch (e: Throwable) {
            Log.w("RealtimeClient", "wire-event decode failed: ${e.message}; raw=${text.take(200)}")
            return
        }
        val type = wire.type
        val data = wire.data
        // Payload-bearing types emit nothing when data is absent or fails to decode. Typing, inbox
        // and delete events use envelope fields only.
        when (type) {
            "welcome" -> _events.emit(Event.Welcome)
            "typing" -> _events.emit(Event.Typing(wire.conversationId, wire.userId))
            "call_invite" -> data?.let { decode("call_invite", CallInvitePayload.serializer(), it)?.let { p -> _events.emit(Event.CallInvite(p)) } }
            "call_answered" -> data?.let { decode("call_answered", CallAnswerPayload.serializer(), it)?.let { p -> _events.emit(Event.CallAnswered(p)) } }
            "call_ice" -> data?.let { decode("call_ice", CallIcePayload.serializer(), it)?.let { p -> _events.emit(Event.CallIce(p)) } }
            "call_ended" -> data?.let { decode("call_ended", CallEndPayload.serializer(), it)?.let { p -> _events.emit(Event.CallEnded(p)) } }
            "call_declined" -> data?.let { decode("call_declined", CallEndPayload.serializer(), it)?.let { p -> _events.emit(Event.CallDeclined(p)) } }
            "channel_post" -> data?.let { decode("channel_post", ChannelPostPayload.serializer(), it)?.let { p -> _events.emit(Event.ChannelPost(p)) } }
            "channel_epoch_bumped" -> data?.let { decode("channel_epoch_bumped", ChannelEpochBumpedPayload.serializer(), it)?.let { p -> _events.emit(Event.ChannelEpochBumped(p)) } }
            "inbox_updated" -> _events.emit(Event.InboxUpdated(wire.conversationId, wire.cause))
            "conversation_deleted_for_all" -> _events.emit(Event.ConversationDeletedForAll(wire.conversationId))
            else -> Log.w("RealtimeClient", "unhandled event type: $type")
        }
    }

    /**
     * Any decode error, including a missing required field, yields null rather than an exception.
     */
    private fun <T> decode(type: String, serializer: KSerializer<T>, el: JsonElement): T? {
        return try { json.decodeFromJsonElement(serializer, el) } catch (e: Throwable) {
            Log.w("RealtimeClient", "payload decode failed for $type: ${e.message}")
            null
        }
    }

    // ---- payload classes --------------------------------------------------

    /** Wire envelope — `data` stays as a [JsonElement] so each event handler
     *  decodes its own payload type with the right @Serializable class. */
    @Serializable
    private data class WireEvent(
        @SerialName("type") val type: String,
        @SerialName("conversation_id") val conversationId: String? = null,
        @SerialName("user_id") val userId: String? = null,
        @SerialName("cause") val cause: String? = null,
        @SerialName("data") val data: JsonElement? = null,
    )

    @Serializable
    data class CallInvitePayload(
        @SerialName("call_id") val callId: String,
        @SerialName("conversation_id") val conversationId: String,
        @SerialName("caller_user_id") val callerUserId: String,
        @SerialName("caller_device_id") val callerDeviceId: String,
        @SerialName("callee_user_id") val calleeUserId: String,
        @SerialName("media") val media: String,
        @SerialName("sdp_offer") val sdpOffer: String,
    )

    @Serializable
    data class CallAnswerPayload(
        @SerialName("call_id") val callId: String,
        @SerialName("callee_device_id") val calleeDeviceId: String,
        @SerialName("sdp_answer") val sdpAnswer: String,
    )

    @Serializable
    data class CallIcePayload(
        @SerialName("call_id") val callId: String,
        @SerialName("from_user_id") val fromUserId: String,
        @SerialName("from_device_id") val fromDeviceId: String,
        @SerialName("candidate") val candidate: String,
        @SerialName("sdp_mid") val sdpMid: String,
        @SerialName("sdp_mline_index") val sdpMLineIndex: Int,
    )

    /**
     * Only call_id and status are required. reason and actor_id default to "" and duration_s to 0
     * when absent.
     */
    @Serializable
    data class CallEndPayload(
        @SerialName("call_id") val callId: String,
        @SerialName("status") val status: String,
        @SerialName("reason") val reason: String = "",
        @SerialName("actor_id") val actorId: String = "",
        @SerialName("duration_s") val durationS: Int = 0,
    )

    @Serializable
    data class ChannelPostPayload(
        @SerialName("channel_id") val channelId: String,
        @SerialName("message_id") val messageId: String,
    )

    @Serializable
    data class ChannelEpochBumpedPayload(
        @SerialName("channel_id") val channelId: String,
        @SerialName("epoch") val epoch: Int,
        @SerialName("sender_key_id") val senderKeyId: String,
        @SerialName("reason") val reason: String = "",
    )
}
