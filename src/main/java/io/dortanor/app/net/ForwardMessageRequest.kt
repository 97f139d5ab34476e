/*
 * A request body naming a source message and a destination conversation, with its ciphertext,
 * wrapped key and signature as strings.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two defaulted fields may be missing when decoding, and Json leaves them out when encoding
 * unless encodeDefaults is on.
 */
@Serializable
data class ForwardMessageRequest(
    @SerialName("source_message_id") val sourceMessageId: String,
    @SerialName("dest_conversation_id") val destConversationId: String,
    val ciphertext: String,
    @SerialName("wrapped_cek") val wrappedCek: String,
    @SerialName("sender_sig") val senderSig: String,
    @SerialName("content_type") val contentType: String? = null,
    @SerialName("do_not_forward") val doNotForward: Boolean = false,
)
