/*
 * Serializable payload of ciphertext, wrapped CEK and sender signature under snake_case wire
 * names; contentType defaults to null.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EditMessageRequest(
    val ciphertext: String,
    @SerialName("wrapped_cek") val wrappedCek: String,
    @SerialName("sender_sig") val senderSig: String,
    @SerialName("content_type") val contentType: String? = null,
)
