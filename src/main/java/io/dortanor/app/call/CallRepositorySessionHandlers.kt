/*
 * Builds the callbacks through which a CallSession reports back to CallRepository. Local ICE
 * candidates are posted to the server once a call id exists. Media tracks land in repository
 * fields. Connection-state changes are written into the shared state flow: the first CONNECTED
 * moves the call to IN_CALL, and FAILED or CLOSED end it.
 */
package io.dortanor.app.call

import io.dortanor.app.net.CallIceRequest
import io.dortanor.app.net.NetworkModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

internal fun CallRepository.sessionHandlers(): CallSession.Handlers = object : CallSession.Handlers {
    override fun onLocalIce(c: IceCandidate) {
        val s = _state.value
        // Candidates that arrive after the call is no longer active are dropped.
        if (!s.active) return
        scope.launch {
            // A caller's first candidates come before the invite has returned the call id: they
            // wait for it.
            val callId = state.first { it.callId.isNotEmpty() || !it.active }.callId
            // If the call ends before an id arrives, the wait stops and the send still goes ahead
            // with the state's callId; any send error is discarded.
            runCatching {
                NetworkModule.api.sendCallIce(
                    callId,
                    CallIceRequest(
                        candidate = c.sdp,
                        sdpMid = c.sdpMid,
                        sdpMLineIndex = c.sdpMLineIndex,
                    ),
                )
            }
        }
    }

    override fun onLocalVideo(track: VideoTrack) { _localVideo.value = track }
    override fun onRemoteVideo(track: VideoTrack) { _remoteVideo.value = track }
    override fun onRemoteAudio(track: AudioTrack) { remoteAudio = track }

    override fun onConnectionState(s: PeerConnection.PeerConnectionState) {
        val cur = _state.value
        // Only the first CONNECTED sets answeredAtMs, so a later reconnect does not restart the
        // duration count.
        val promoted = if (
            s == PeerConnection.PeerConnectionState.CONNECTED &&
            cur.status != CallRepository.Status.IN_CALL
        ) cur.copy(
            status = CallRepository.Status.IN_CALL,
            connectionState = s,
            answeredAtMs = System.currentTimeMillis(),
        )
        else cur.copy(connectionState = s)
        _state.value = promoted
        // The state is written before teardown runs, so teardown sees the final connection state.
        if (s == PeerConnection.PeerConnectionState.FAILED ||
            s == PeerConnection.PeerConnectionState.CLOSED) {
            teardown("connection_lost")
        }
    }
}
