package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * description and current_sender_key_id decode as null when absent; the other keys are required.
 */
@Serializable
data class ChannelDTO(
    val id: String,
    val kind: String,
    @SerialName("display_name") val displayName: String,
    val description: String? = null,
    @SerialName("current_sender_key_id") val currentSenderKeyId: String? = null,
    @SerialName("updated_at") val updatedAt: String,
)
