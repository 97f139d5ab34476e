package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * sender_device_id, ciphertext, wrapped_cek and sender_sig decode as null when absent; the other keys are required.
 */
@Serializable
data class ScheduledMessageDTO(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_user_id") val senderUserId: String,
    @SerialName("sender_device_id") val senderDeviceId: String? = null,
    val ciphertext: String? = null,
    @SerialName("wrapped_cek") val wrappedCek: String? = null,
    @SerialName("sender_sig") val senderSig: String? = null,
    @SerialName("content_type") val contentType: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("scheduled_for") val scheduledFor: String,
)
