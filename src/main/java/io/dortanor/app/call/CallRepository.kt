package io.dortanor.app.call

import android.content.Context
import io.dortanor.app.net.CallAnswerRequest
import io.dortanor.app.net.CallEndRequest
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.RealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * The one call of this device: outgoing (startOutgoing, then onUiReady), incoming (call_invite over
 * the realtime socket, then accept or decline), the ICE exchange and the end (hangUp, or the peer's
 * call_ended / call_declined). The caller posts the call-log entry.
 */
object CallRepository {
    enum class Status { IDLE, OUTGOING, INCOMING, CONNECTING, IN_CALL, ENDED }

    data class State(
        val active: Boolean = false,
        val callId: String = "",
        val conversationId: String = "",
        val media: CallMedia = CallMedia.AUDIO,
        val status: Status = Status.IDLE,
        val connectionState: PeerConnection.PeerConnectionState? = null,
        val answeredAtMs: Long = 0L,
        val endReason: String = "",
        val isCaller: Boolean = false,
        val peerUserId: String = "",
        val peerName: String = "",
        val peerAvatarId: String = "",
    )

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    internal val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo.asStateFlow()
    internal val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo.asStateFlow()
    internal var remoteAudio: AudioTrack? = null
    internal lateinit var appCtx: Context
    internal val egl: EglBase by lazy { EglBase.create() }
    internal var session: CallSession? = null

    private var incomingOffer: String? = null
    /** Remote candidates wait here until the session has the remote description. */
    private val pendingIce = mutableListOf<IceCandidate>()
    private var iceReady: CallSession? = null
    private var listening = false
    /** The caller's signalling that comes before its invite has returned the call id; applied once it has. */
    private val early = mutableListOf<RealtimeClient.Event>()

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        if (listening) return
        listening = true
        scope.launch { RealtimeClient.events.collect(::onEvent) }
    }

    fun startOutgoing(conversationId: String, peerUserId: String, media: CallMedia, peerName: String, peerAvatarId: String) {
        if (_state.value.active) return
        _state.value = State(
            active = true, conversationId = conversationId, media = media, status = Status.OUTGOING,
            isCaller = true, peerUserId = peerUserId, peerName = peerName, peerAvatarId = peerAvatarId,
        )
        CallService.start(appCtx)
    }

    /** The call's UI is up (here: CallService's notification): the caller's handshake starts. */
    fun onUiReady() {
        val s = _state.value
        if (s.status != Status.OUTGOING || session != null) return
        scope.launch { runOutgoingHandshake(s) }
    }

    fun accept() {
        val s = _state.value
        val offer = incomingOffer ?: return
        if (s.status != Status.INCOMING) return
        _state.value = s.copy(status = Status.CONNECTING)
        CallService.start(appCtx)
        scope.launch {
            try {
                val session = CallSession(appCtx, egl, fetchIceServers(), s.media, CallSession.Role.CALLEE, sessionHandlers())
                this@CallRepository.session = session
                session.start()
                val answer = session.acceptOffer(offer)
                iceReadyOn(session)
                NetworkModule.api.answerCall(s.callId, CallAnswerRequest(answer))
            } catch (t: Throwable) {
                teardown("failed")
            }
        }
    }

    fun decline() {
        if (_state.value.status == Status.INCOMING) teardown("declined", decline = true)
    }

    fun hangUp() {
        val s = _state.value
        if (s.active) teardown(if (s.status == Status.IN_CALL) "ended" else "missed")
    }

    fun setMicEnabled(on: Boolean) { session?.setMicEnabled(on) }
    fun setCamEnabled(on: Boolean) { session?.setCamEnabled(on) }
    fun switchCamera() { session?.switchCamera() }

    private suspend fun onEvent(ev: RealtimeClient.Event) {
        val s = synchronized(early) {
            val s = _state.value
            if (s.isCaller && s.active && s.callId.isEmpty() && ev !is RealtimeClient.Event.CallInvite) { early += ev; return }
            s
        }
        when (ev) {
            is RealtimeClient.Event.CallInvite -> {
                val p = ev.payload
                if (p.callId == s.callId) return
                // One call at a time: another invite is declined as busy.
                if (s.active) {
                    runCatching { NetworkModule.api.endCall(p.callId, CallEndRequest(decline = true, reason = "busy")) }
                    return
                }
                synchronized(pendingIce) { pendingIce.clear(); iceReady = null }
                incomingOffer = p.sdpOffer
                _state.value = State(
                    active = true, callId = p.callId, conversationId = p.conversationId,
                    media = CallMedia.fromWire(p.media), status = Status.INCOMING, peerUserId = p.callerUserId,
                )
                CallService.start(appCtx)
            }
            is RealtimeClient.Event.CallAnswered -> {
                val session = session
                if (ev.payload.callId != s.callId || !s.isCaller || session == null) return
                _state.value = _state.value.copy(status = Status.CONNECTING)
                try {
                    session.acceptAnswer(ev.payload.sdpAnswer)
                    iceReadyOn(session)
                } catch (t: Throwable) {
                    teardown("failed")
                }
            }
            is RealtimeClient.Event.CallIce -> if (ev.payload.callId == s.callId && s.active) {
                val c = IceCandidate(ev.payload.sdpMid, ev.payload.sdpMLineIndex, ev.payload.candidate)
                synchronized(pendingIce) { iceReady?.addRemoteIce(c) ?: pendingIce.add(c) }
            }
            is RealtimeClient.Event.CallEnded -> if (ev.payload.callId == s.callId) teardown(ev.payload.status, remote = true)
            is RealtimeClient.Event.CallDeclined -> if (ev.payload.callId == s.callId) teardown(ev.payload.status, remote = true)
            else -> Unit
        }
    }

    /** The caller's call id is set: what came for it before is applied now. */
    internal suspend fun applyEarly() = synchronized(early) { early.toList().also { early.clear() } }.forEach { onEvent(it) }

    private fun iceReadyOn(session: CallSession) = synchronized(pendingIce) {
        iceReady = session
        pendingIce.forEach(session::addRemoteIce)
        pendingIce.clear()
    }

    internal suspend fun fetchIceServers(): List<PeerConnection.IceServer> =
        NetworkModule.api.iceServers().iceServers.map { e ->
            PeerConnection.IceServer.builder(e.urls).apply {
                e.username?.let(::setUsername)
                e.credential?.let(::setPassword)
            }.createIceServer()
        }

    /**
     * Ends the call once: tells the backend (unless the peer ended it), closes the session, and
     * the caller posts the call log. [reason] becomes the call-log status.
     */
    internal fun teardown(reason: String, decline: Boolean = false, remote: Boolean = false) {
        val s = _state.value
        if (!s.active) return
        val ended = s.copy(active = false, status = Status.ENDED, endReason = reason)
        _state.value = ended
        session?.close()
        session = null
        incomingOffer = null
        synchronized(pendingIce) { pendingIce.clear(); iceReady = null }
        _localVideo.value = null
        _remoteVideo.value = null
        remoteAudio = null
        scope.launch {
            if (!remote && s.callId.isNotEmpty()) {
                runCatching { NetworkModule.api.endCall(s.callId, CallEndRequest(decline, reason)) }
            }
            if (s.isCaller) postCallLogEntry(ended)
            teardownAfterDelay()
        }
    }

    internal fun stopCallService() = CallService.stop(appCtx)

    internal fun jsonEscape(s: String): String = buildString {
        for (ch in s) when (ch) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            else -> if (ch < ' ') append("\\u%04x".format(ch.code)) else append(ch)
        }
    }
}
