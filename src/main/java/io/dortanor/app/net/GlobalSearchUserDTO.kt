package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * username and avatar id default to null when absent; user_id, display_name and match_kind are required.
 */
@Serializable
data class GlobalSearchUserDTO(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    val username: String? = null,
    @SerialName("avatar_attachment_id") val avatarId: String? = null,
    @SerialName("match_kind") val matchKind: String,
)
