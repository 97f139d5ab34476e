/*
 * Runs the caller's setup: fetch ICE servers, build a CALLER session, create the offer, send the
 * invite, then store the returned call id. Any failure is logged and ends the call as
 * "start_failed".
 */
package io.dortanor.app.call

import android.util.Log
import io.dortanor.app.net.CallInviteRequest
import io.dortanor.app.net.NetworkModule

internal suspend fun CallRepository.runOutgoingHandshake(s: CallRepository.State) {
    try {
        val iceServers = fetchIceServers()
        val session = CallSession(
            appCtx = appCtx,
            eglBase = egl,
            iceServers = iceServers,
            media = s.media,
            role = CallSession.Role.CALLER,
            handlers = sessionHandlers(),
        )
        // Stored before start(), so the repository already holds the session while the offer is
        // being made.
        this.session = session
        val sdp = session.start()
            ?: error("no offer produced")
        val resp = NetworkModule.api.inviteCall(
            s.conversationId,
            CallInviteRequest(media = s.media.wire, sdpOffer = sdp),
        )
        // Setting callId releases the ICE candidates that onLocalIce holds back.
        _state.value = state.value.copy(callId = resp.id)
        applyEarly()
    } catch (t: Throwable) {
        Log.e("CallRepository", "outgoing handshake failed", t)
        teardown("start_failed")
    }
}
