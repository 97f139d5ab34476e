package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Автор канала.
 */

@Serializable
data class ChannelAuthorDTO(
    @SerialName("user_id") val userId: String,
    val role: String,
    @SerialName("display_name") val displayName: String,
    val email: String,
    @SerialName("joined_at") val joinedAt: String,
)
