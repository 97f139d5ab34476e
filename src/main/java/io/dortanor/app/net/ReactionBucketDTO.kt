package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One emoji bucket: the emoji, its reaction count and the reacting
 * user ids.
 */
@Serializable
data class ReactionBucketDTO(
    val emoji: String,
    val count: Int,
    @SerialName("user_ids") val userIds: List<String> = emptyList(),
)
