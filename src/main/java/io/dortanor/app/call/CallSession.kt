/*
 * Wraps one WebRTC peer connection for a call. The constructor builds the connection from a
 * process-wide factory and routes its observer events (local ICE candidates, remote tracks,
 * connection state) to Handlers. start must run first: it adds the microphone track and, for
 * video, a camera track. A caller then receives an offer SDP to send and later passes the reply to
 * acceptAnswer. A callee instead passes the received offer to acceptOffer and sends back the
 * returned answer. Both sides feed the peer's candidates to addRemoteIce. Each SDP step suspends
 * until its SdpObserver callback resumes the coroutine, and close releases capture, sources and
 * the connection once.
 */
package io.dortanor.app.call

import android.content.Context
import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * WebRTC peer.
 *
 * Один [CallSession] == одна [PeerConnection] с одним удалённым peer'ом.
 * Этот класс использует PeerConnectionFactory (singleton внутри процесса)
 * и владеет VideoCapturer'ом (если [CallMedia.VIDEO]).
 *
 * Этот класс только:
 *  - создаёт `PeerConnection` с заданными `iceServers`;
 *  - управляет локальными треками (mic/cam on/off, switch camera);
 *  - коллбэками отдаёт `local ICE candidate` и `remote MediaStream`.
 */
class CallSession(
    private val appCtx: Context,
    private val eglBase: EglBase,
    private val iceServers: List<PeerConnection.IceServer>,
    private val media: CallMedia,
    private val role: Role,
    private val handlers: Handlers,
) {
    /**
     * Decides the branch in start: CALLER creates and applies an offer, while CALLEE returns null
     * and waits for acceptOffer.
     */
    enum class Role { CALLER, CALLEE }

    /**
     * onLocalIce, onRemoteVideo, onRemoteAudio and onConnectionState are called from the
     * connection observer built in init. onLocalVideo is called at most once, from start, and only
     * when a camera track was created.
     */
    interface Handlers {
        fun onLocalIce(c: IceCandidate)
        fun onLocalVideo(track: VideoTrack)
        fun onRemoteVideo(track: VideoTrack)
        fun onRemoteAudio(track: AudioTrack)
        fun onConnectionState(s: PeerConnection.PeerConnectionState)
    }

    /**
     * Assigned once in init. It is never null, because a null result from createPeerConnection
     * throws instead.
     */
    private val pc: PeerConnection

    /**
     * These references stay null until start fills them, and the video ones stay null for
     * audio-only calls or when no camera is found; close reads them to release what exists.
     */
    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null

    /**
     * Set only by close. addRemoteIce checks it so that candidates arriving after close are
     * dropped instead of reaching the closed connection.
     */
    @Volatile private var closed = false

    init {
        val factory = factory(appCtx, eglBase)
        // Unified Plan pairs with the per-track addTrack calls below. Continual gathering means
        // onLocalIce can keep firing after the first round of candidates.
        val cfg = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        pc = factory.createPeerConnection(cfg, object : PcObserver() {
            override fun onIceCandidate(c: IceCandidate) = handlers.onLocalIce(c)
            // Called once per remote track and dispatched by its runtime type; tracks that are
            // neither video nor audio are ignored.
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                val t = receiver.track()
                when (t) {
                    is VideoTrack -> handlers.onRemoteVideo(t)
                    is AudioTrack -> handlers.onRemoteAudio(t)
                    else -> {}
                }
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                handlers.onConnectionState(newState)
            }
        }) ?: error("createPeerConnection returned null")
    }

    /** Готовит локальные треки и возвращает SDP offer (caller) или null (callee — он ждёт offer). */
    suspend fun start(): String? {
        // Local tracks must be added before the offer is created, otherwise the offer would carry
        // no sending media.
        attachLocalTracks()
        return if (role == Role.CALLER) {
            // The offer is applied locally before its text is returned, so the returned SDP
            // matches the connection's own state.
            val offer = createOffer()
            setLocalDescription(offer)
            offer.description
        } else null
    }

    /** Принять SDP от caller'а (callee): возвращает SDP answer. */
    suspend fun acceptOffer(sdp: String): String {
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
        // The remote offer must be applied before createAnswer; an answer can only be built
        // against an existing remote offer.
        setRemoteDescription(offer)
        val answer = createAnswer()
        setLocalDescription(answer)
        return answer.description
    }

    /** Принять SDP answer (caller). */
    suspend fun acceptAnswer(sdp: String) {
        setRemoteDescription(SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun addRemoteIce(c: IceCandidate) {
        if (closed) return
        pc.addIceCandidate(c)
    }

    /**
     * Does nothing before start, because the track is still null.
     */
    fun setMicEnabled(on: Boolean) { localAudioTrack?.setEnabled(on) }
    /**
     * Besides muting the track, this stops or restarts the camera itself, which only works for a
     * CameraVideoCapturer. Capture errors are swallowed, so the track can end up enabled with no
     * frames.
     */
    fun setCamEnabled(on: Boolean) {
        localVideoTrack?.setEnabled(on)
        val cap = videoCapturer as? CameraVideoCapturer ?: return
        if (on) runCatching { cap.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS) }
        else runCatching { cap.stopCapture() }
    }
    /**
     * The null handler means the outcome of the switch is not reported back.
     */
    fun switchCamera() { (videoCapturer as? CameraVideoCapturer)?.switchCamera(null) }

    /**
     * The flag makes repeated calls no-ops. Capture is stopped before the capturer, source and
     * texture helper are disposed, and the connection is closed before it is disposed; each step
     * is wrapped so that one failure does not skip the rest.
     */
    fun close() {
        if (closed) return
        closed = true
        runCatching { videoCapturer?.stopCapture() }
        runCatching { videoCapturer?.dispose() }
        runCatching { videoSource?.dispose() }
        runCatching { surfaceHelper?.dispose() }
        localVideoTrack = null
        localAudioTrack = null
        runCatching { pc.close() }
        runCatching { pc.dispose() }
        runCatching { audioSource?.dispose() }
    }

    private fun attachLocalTracks() {
        val factory = factory(appCtx, eglBase)

        // The source is kept in a field so that close can dispose it after the connection.
        val audioSource = factory.createAudioSource(MediaConstraints()).also { this.audioSource = it }
        val audioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource).apply {
            setEnabled(true)
        }
        // Audio and video share one stream id, so the remote side sees them as one stream.
        pc.addTrack(audioTrack, listOf(STREAM_ID))
        localAudioTrack = audioTrack

        if (media == CallMedia.VIDEO) {
            val enumerator = Camera2Enumerator(appCtx)
            // Предпочитаем фронт для видеозвонков.
            val cameraName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
                ?: return  // устройство без камер? просто аудио.
            val cap = enumerator.createCapturer(cameraName, null) ?: return
            videoCapturer = cap

            // Frames are captured on a thread owned by this helper, sharing the session's EGL
            // context. initialize must run before startCapture.
            val helper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
            surfaceHelper = helper
            val src = factory.createVideoSource(false)
            videoSource = src
            cap.initialize(helper, appCtx, src.capturerObserver)
            // A failed start is swallowed, so the track is still added and reported even if the
            // camera produced nothing.
            runCatching { cap.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS) }

            val videoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, src).apply {
                setEnabled(true)
            }
            pc.addTrack(videoTrack, listOf(STREAM_ID))
            localVideoTrack = videoTrack
            handlers.onLocalVideo(videoTrack)
        }
    }

    /**
     * Both calls build fresh constraints, so the receive flags always follow media.
     */
    private suspend fun createOffer(): SessionDescription = awaitSdp { pc.createOffer(it, sdpConstraints()) }
    private suspend fun createAnswer(): SessionDescription = awaitSdp { pc.createAnswer(it, sdpConstraints()) }

    private suspend fun setLocalDescription(sdp: SessionDescription) = awaitSetSdp { pc.setLocalDescription(it, sdp) }
    private suspend fun setRemoteDescription(sdp: SessionDescription) = awaitSetSdp { pc.setRemoteDescription(it, sdp) }

    /**
     * For an audio-only call the SDP asks to receive audio but not video.
     */
    private fun sdpConstraints(): MediaConstraints = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo",
            if (media == CallMedia.VIDEO) "true" else "false"))
    }

    /**
     * Resolves only on the create callbacks and ignores the set callbacks. The isActive check
     * keeps a cancelled coroutine from being resumed, and a failure surfaces as a RuntimeException
     * thrown from the suspend call.
     */
    private suspend fun awaitSdp(op: (SdpObserver) -> Unit): SessionDescription =
        suspendCancellableCoroutine { cont ->
            op(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    if (cont.isActive) cont.resume(sdp)
                }
                override fun onSetSuccess() {}
                override fun onCreateFailure(err: String?) {
                    if (cont.isActive) cont.resumeWithException(RuntimeException("create SDP failed: $err"))
                }
                override fun onSetFailure(err: String?) {}
            })
        }

    /**
     * Mirror of awaitSdp for set operations: it completes with Unit on onSetSuccess and throws on
     * onSetFailure.
     */
    private suspend fun awaitSetSdp(op: (SdpObserver) -> Unit) =
        suspendCancellableCoroutine<Unit> { cont ->
            op(object : SdpObserver {
                override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
                override fun onSetFailure(err: String?) {
                    if (cont.isActive) cont.resumeWithException(RuntimeException("set SDP failed: $err"))
                }
                override fun onCreateSuccess(sdp: SessionDescription) {}
                override fun onCreateFailure(err: String?) {}
            })
        }

    companion object {
        /**
         * Cached across all sessions in the process; reads and creation go through the
         * synchronized factory method.
         */
        @Volatile private var factory: PeerConnectionFactory? = null

        /** Singleton PeerConnectionFactory: инициализируется один раз на процесс. */
        @Synchronized
        fun factory(ctx: Context, egl: EglBase): PeerConnectionFactory {
            // The first caller's context and EGL instance configure the factory, and later calls
            // reuse it whatever arguments they pass.
            factory?.let { return it }
            val opts = PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
            PeerConnectionFactory.initialize(opts)

            // The audio device module requests the hardware echo canceller and noise suppressor.
            val adm = JavaAudioDeviceModule.builder(ctx.applicationContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()

            val enc = DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)
            val dec = DefaultVideoDecoderFactory(egl.eglBaseContext)

            val f = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(enc)
                .setVideoDecoderFactory(dec)
                .createPeerConnectionFactory()
            factory = f
            Log.i(TAG, "PeerConnectionFactory initialised")
            return f
        }

        /**
         * The capture format used both at start and when the camera is re-enabled: 1280 by 720 at
         * 30 frames per second.
         */
        private const val VIDEO_WIDTH = 1280
        private const val VIDEO_HEIGHT = 720
        private const val VIDEO_FPS = 30
        private const val STREAM_ID = "dortanor-local"
        private const val AUDIO_TRACK_ID = "dortanor-audio-0"
        private const val VIDEO_TRACK_ID = "dortanor-video-0"
        private const val TAG = "CallSession"
    }
}
