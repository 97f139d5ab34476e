package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire fields are snake_case.
 */
@Serializable
data class CreateChannelRequest(
    val kind: String,
    @SerialName("display_name") val displayName: String,
    val description: String? = null,
    @SerialName("subscriber_visibility") val subscriberVisibility: String? = null,
)
