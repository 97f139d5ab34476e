/*
 * Holds a call-log entry; missing fields decode as an ended, caller-initiated audio call lasting
 * zero seconds.
 */
package io.dortanor.app.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The duration field is read and written under the key duration_s.
 */
@Serializable
private data class CallLogPayload(
    val media: String = "audio",
    val status: String = "ended",
    @SerialName("duration_s") val durationS: Long = 0,
    val initiator: String = "caller",
)
