package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single row in the user's block list. */
@Serializable
data class BlockDTO(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    val username: String? = null,
    val reason: String? = null,
    @SerialName("created_at") val createdAt: String
)
