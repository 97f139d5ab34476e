package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for renaming a conversation; carries the new display name.
 */
@Serializable
data class RenameConversationRequest(
    @SerialName("display_name") val displayName: String,
)
