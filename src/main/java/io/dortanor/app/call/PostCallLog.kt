package io.dortanor.app.call

import android.util.Log
import io.dortanor.app.chat.MessagesRepository
import io.dortanor.app.net.AttachCallLogRequest
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.RealtimeClient
import io.dortanor.app.push.UnreadTracker

internal suspend fun CallRepository.postCallLogEntry(ended: CallRepository.State) {
    try {
        val answeredAt = ended.answeredAtMs
        // Duration is counted only once the call was answered and is zero otherwise. Answered at
        // 10_000 ms with now at 75_500 ms gives 65 s, truncated. Negative values from clock
        // changes clamp to 0.
        val duration = if (answeredAt > 0) {
            val nowMs = System.currentTimeMillis()
            ((nowMs - answeredAt) / 1000L).coerceAtLeast(0L)
        } else 0L
        // Call-log payload: {media, status, duration_s, initiator}.
        val body = buildString {
            append("{\"media\":\"")
            append(ended.media.wire)
            append("\",\"status\":\"")
            // Only endReason is escaped; media.wire goes into the JSON as it is.
            append(jsonEscape(ended.endReason))
            append("\",\"duration_s\":")
            append(duration)
            append(",\"initiator\":\"caller\"}")
        }
        val msg = MessagesRepository(appCtx).send(
            ended.conversationId,
            body,
            "application/vnd.dortanor.call-log",
        )
        // The open conversation reloads its history on this, as on the server's news of others' messages;
        // only while it is open, so that nothing else takes my own call log for a new message.
        if (UnreadTracker.currentlyOpen() == ended.conversationId) {
            RealtimeClient.emitLocal(RealtimeClient.Event.InboxUpdated(ended.conversationId, "message"))
        }
        NetworkModule.api.attachCallLog(
            ended.callId,
            AttachCallLogRequest(messageId = msg.id),
        )
    } catch (t: Throwable) {
        // Failures are only logged and do not change call state.
        Log.w("CallRepository", "call-log post failed", t)
    }
}
