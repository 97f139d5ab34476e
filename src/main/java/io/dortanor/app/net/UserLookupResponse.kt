package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent username or avatar_attachment_id decode as null; absent user_id or display_name fails
 * decoding.
 */
@Serializable
data class UserLookupResponse(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    val username: String? = null,
    // Attachment id of the profile photo, or null if none is set.
    @SerialName("avatar_attachment_id") val avatarId: String? = null,
)
