package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An encrypted message envelope to be sent at [scheduledFor].
 */
@Serializable
data class ScheduleMessageRequest(
    val ciphertext: String,
    @SerialName("wrapped_cek") val wrappedCek: String,
    @SerialName("sender_sig") val senderSig: String,
    @SerialName("content_type") val contentType: String? = null,
    @SerialName("reply_to_message_id") val replyToMessageId: String? = null,
    @SerialName("scheduled_for") val scheduledFor: String,
)
