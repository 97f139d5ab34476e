/*
 * STAND-IN (backend replacement, see StubBackend.kt): the calls endpoints and their realtime events.
 * Calls live in memory; each signalling step is relayed to the other party as a v1/ws event
 * (call_invite, call_answered, call_ice, call_ended, call_declined).
 */
package io.dortanor.stubs

import io.dortanor.app.net.AttachCallLogRequest
import io.dortanor.app.net.CallAnswerRequest
import io.dortanor.app.net.CallEndRequest
import io.dortanor.app.net.CallIceRequest
import io.dortanor.app.net.CallInviteRequest
import io.dortanor.app.net.CallSummaryDTO
import io.dortanor.app.net.IceServerEntry
import io.dortanor.app.net.IceServersResponse
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StubCall(var dto: CallSummaryDTO, val offer: String) {
    var logMessageId: String? = null
}

val calls = ConcurrentHashMap<String, StubCall>()

/** How long the invite's reply is held; a test may hold it to have the callee's answer reach the caller first. */
@Volatile var inviteReplyDelayMs = 0L

/** The members of a conversation, from the conversations area (StubChat.kt). */
internal fun conversationMembers(id: String): List<String>? = ChatState.convs[id]?.members?.keys?.toList()

internal fun StubBackend.installCalls() {
    authed("GET", "/v1/ice-servers") { _, _ ->
        ok(IceServersResponse(listOf(IceServerEntry(listOf("stun:127.0.0.1:3478"))), Instant.now().plusSeconds(3600).epochSecond))
    }
    authed("POST", "/v1/conversations/([^/]+)/call/invite") { call, s ->
        val members = conversationMembers(call.param(1)) ?: return@authed error(404, "no such conversation")
        if (s.userId !in members) return@authed error(403, "not a member")
        val callee = members.firstOrNull { it != s.userId } ?: return@authed error(400, "nobody to call")
        val r = call.body<CallInviteRequest>()
        if (r.media !in listOf("audio", "video") || r.sdpOffer.isBlank()) return@authed error(400, "media and sdp_offer are required")
        val c = StubCall(CallSummaryDTO(newId(), call.param(1), s.userId, s.deviceId.orEmpty(), callee,
            media = r.media, status = "ringing", invitedAt = now()), r.sdpOffer)
        calls[c.dto.id] = c
        StubState.push(callee, "call_invite", c.dto.conversationId, buildJsonObject {
            put("call_id", c.dto.id); put("conversation_id", c.dto.conversationId)
            put("caller_user_id", s.userId); put("caller_device_id", c.dto.callerDeviceId)
            put("callee_user_id", callee); put("media", r.media); put("sdp_offer", r.sdpOffer)
        })
        ok(c.dto).setHeadersDelay(inviteReplyDelayMs, TimeUnit.MILLISECONDS)
    }
    authed("POST", "/v1/calls/([^/]+)/answer") { call, s ->
        val c = calls[call.param(1)] ?: return@authed error(404, "no such call")
        if (s.userId != c.dto.calleeUserId) return@authed error(403, "not the callee")
        if (c.dto.status != "ringing") return@authed error(409, "call is ${c.dto.status}")
        val answer = call.body<CallAnswerRequest>().sdpAnswer
        c.dto = c.dto.copy(status = "active", calleeDeviceId = s.deviceId, answeredAt = now())
        StubState.push(c.dto.callerUserId, "call_answered", c.dto.conversationId, buildJsonObject {
            put("call_id", c.dto.id); put("callee_device_id", s.deviceId.orEmpty()); put("sdp_answer", answer)
        })
        ok(c.dto)
    }
    authed("POST", "/v1/calls/([^/]+)/ice") { call, s ->
        val c = calls[call.param(1)] ?: return@authed error(404, "no such call")
        val other = c.other(s.userId) ?: return@authed error(403, "not in this call")
        if (c.dto.endedAt != null) return@authed error(409, "call ended")
        val r = call.body<CallIceRequest>()
        StubState.push(other, "call_ice", c.dto.conversationId, buildJsonObject {
            put("call_id", c.dto.id); put("from_user_id", s.userId); put("from_device_id", s.deviceId.orEmpty())
            put("candidate", r.candidate); put("sdp_mid", r.sdpMid); put("sdp_mline_index", r.sdpMLineIndex)
        })
        noContent()
    }
    authed("GET", "/v1/calls/([^/]+)") { call, s ->
        val c = calls[call.param(1)]?.takeIf { it.other(s.userId) != null } ?: return@authed error(404, "no such call")
        ok(c.dto)
    }
    authed("POST", "/v1/calls/([^/]+)/end") { call, s ->
        val c = calls[call.param(1)] ?: return@authed error(404, "no such call")
        val other = c.other(s.userId) ?: return@authed error(403, "not in this call")
        if (c.dto.endedAt != null) return@authed ok(c.dto)
        val r = call.body<CallEndRequest>()
        val status = when {
            r.decline && r.reason == "busy" -> "busy"
            r.decline -> "declined"
            c.dto.answeredAt != null -> "ended"
            else -> "missed"
        }
        c.dto = c.dto.copy(status = status, endedAt = now(), endReason = r.reason)
        val duration = c.dto.answeredAt?.let { Duration.between(Instant.parse(it), Instant.now()).seconds } ?: 0
        StubState.push(other, if (r.decline) "call_declined" else "call_ended", c.dto.conversationId, buildJsonObject {
            put("call_id", c.dto.id); put("status", status); put("reason", r.reason)
            put("actor_id", s.userId); put("duration_s", duration)
        })
        ok(c.dto)
    }
    authed("POST", "/v1/calls/([^/]+)/call-log") { call, s ->
        val c = calls[call.param(1)] ?: return@authed error(404, "no such call")
        if (c.other(s.userId) == null) return@authed error(403, "not in this call")
        c.logMessageId = call.body<AttachCallLogRequest>().messageId
        noContent()
    }
}

private fun StubCall.other(userId: String): String? = when (userId) {
    dto.callerUserId -> dto.calleeUserId
    dto.calleeUserId -> dto.callerUserId
    else -> null
}
