package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelSubscriberDTO(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
)
