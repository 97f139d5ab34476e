/*
 * Describes one message as it travels in JSON, decoded and encoded through kotlinx.serialization.
 * @SerialName maps each snake_case key to a camelCase property, and every value stays in wire
 * form, with timestamps kept as unparsed strings.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, conversationId, senderUserId, contentType and sentAt have no default, so a payload
 * missing any of them fails to decode. Any other absent key falls back to null, zero, false or an
 * empty list.
 */
@Serializable
data class MessageDTO(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_user_id") val senderUserId: String,
    @SerialName("sender_device_id") val senderDeviceId: String? = null,
    val ciphertext: String? = null,
    @SerialName("wrapped_cek") val wrappedCek: String? = null,
    @SerialName("sender_sig") val senderSig: String? = null,
    @SerialName("content_type") val contentType: String,
    @SerialName("sent_at") val sentAt: String,
    @SerialName("last_edited_at") val lastEditedAt: String? = null,
    @SerialName("deleted_for_all_at") val deletedForAllAt: String? = null,
    @SerialName("permanently_deleted_at") val permanentlyDeletedAt: String? = null,
    @SerialName("forwarded_from_message_id") val forwardedFromMessageId: String? = null,
    @SerialName("forward_depth") val forwardDepth: Int = 0,
    @SerialName("do_not_forward") val doNotForward: Boolean = false,
    @SerialName("enqueued_at") val enqueuedAt: String? = null,
    val delivery: DeliveryDTO? = null,
    val attachments: List<AttachmentSummaryDTO> = emptyList(),
    @SerialName("reply_to_message_id") val replyToMessageId: String? = null,
    val reactions: List<ReactionBucketDTO> = emptyList(),
    @SerialName("extra_wrap") val extraWrap: ExtraWrapDTO? = null,
)
