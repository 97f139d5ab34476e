/*
 * Serializable attachment record whose content type and ciphertext size map to snake_case JSON
 * keys, while id and status keep their property names.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttachmentDTO(
    val id: String,
    val status: String,
    @SerialName("content_type") val contentType: String,
    @SerialName("ciphertext_size") val ciphertextSize: Long,
)
