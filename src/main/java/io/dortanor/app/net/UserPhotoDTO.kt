/*
 * Decodes one user photo from snake_case JSON with kotlinx.serialization, holding separate
 * attachment ids for small, medium and full sizes.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is missing, and createdAt stays an
 * unparsed string.
 */
@Serializable
data class UserPhotoDTO(
    val id: String,
    @SerialName("user_id") val userId: String,
    val position: Int,
    @SerialName("small_attachment_id") val smallId: String,
    @SerialName("medium_attachment_id") val mediumId: String,
    @SerialName("full_attachment_id") val fullId: String,
    @SerialName("created_at") val createdAt: String,
)
