/*
 * Kotlinx serializable message payload; SerialName maps camelCase properties to snake_case keys.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only ciphertext, wrappedCek and senderSig are required; the other fields default to null, false
 * or empty.
 */
@Serializable
data class SendMessageRequest(
    val ciphertext: String,
    @SerialName("wrapped_cek") val wrappedCek: String,
    @SerialName("sender_sig") val senderSig: String,
    @SerialName("content_type") val contentType: String? = null,
    @SerialName("do_not_forward") val doNotForward: Boolean = false,
    @SerialName("attachment_ids") val attachmentIds: List<String> = emptyList(),
    @SerialName("reply_to_message_id") val replyToMessageId: String? = null,
)
