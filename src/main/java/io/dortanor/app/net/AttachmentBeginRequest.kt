/*
 * Serializable data holding an attachment's content type, content hash, ciphertext size and
 * wrapped_blob_cek, under snake_case JSON keys.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only encryptedThumbnail has a default (null), so it may be left out; the other four fields are
 * required.
 */
@Serializable
data class AttachmentBeginRequest(
    @SerialName("content_type") val contentType: String,
    @SerialName("content_hash") val contentHash: String,
    @SerialName("ciphertext_size") val ciphertextSize: Long,
    @SerialName("wrapped_blob_cek") val wrappedBlobCek: String,
    @SerialName("encrypted_thumbnail") val encryptedThumbnail: String? = null,
)
