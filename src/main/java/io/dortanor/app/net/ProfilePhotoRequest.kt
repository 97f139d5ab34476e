package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any of the three attachment ids is missing.
 */
@Serializable
data class ProfilePhotoRequest(
    @SerialName("full_attachment_id") val photo_blob_id_full: String,
    @SerialName("medium_attachment_id") val photo_blob_id_medium: String,
    @SerialName("small_attachment_id") val photo_blob_id_small: String,
)
