/*
 * Holds one call record that kotlinx.serialization decodes from snake_case JSON keys, with the
 * conversation, the caller's and callee's user and device ids, media, status, and invite, answer
 * and end times kept as raw strings.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the callee device id, answer time, end time and end reason have null defaults and may be
 * absent from the JSON; a missing key for any other field makes decoding fail.
 */
@Serializable
data class CallSummaryDTO(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("caller_user_id") val callerUserId: String,
    @SerialName("caller_device_id") val callerDeviceId: String,
    @SerialName("callee_user_id") val calleeUserId: String,
    @SerialName("callee_device_id") val calleeDeviceId: String? = null,
    val media: String,
    val status: String,
    @SerialName("invited_at") val invitedAt: String,
    @SerialName("answered_at") val answeredAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("end_reason") val endReason: String? = null
)
