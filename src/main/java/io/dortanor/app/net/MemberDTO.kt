package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * user_id, display_name and email are required; the other keys decode as null when absent.
 */
@Serializable
data class MemberDTO(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val email: String,
    val role: String? = null,
    @SerialName("avatar_attachment_id") val avatarId: String? = null,
)
