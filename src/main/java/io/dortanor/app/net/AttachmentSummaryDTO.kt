package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Compact summary of a single attachment. The thumbnail is carried in
 * encrypted form.
 */
@Serializable
data class AttachmentSummaryDTO(
    val id: String,
    @SerialName("content_type") val contentType: String,
    @SerialName("ciphertext_size") val ciphertextSize: Long = 0,
    @SerialName("encrypted_thumbnail") val encryptedThumbnail: String? = null,
    val position: Int = 0
)
