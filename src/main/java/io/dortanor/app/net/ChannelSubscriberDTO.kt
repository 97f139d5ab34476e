package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * user_id is required; a missing display_name decodes as null.
 */
@Serializable
data class ChannelSubscriberDTO(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
)
