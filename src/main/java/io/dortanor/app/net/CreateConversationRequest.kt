/*
 * Serializable body for creating a conversation; kind and initialMembers have defaults, so callers
 * may leave them out.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateConversationRequest(
    @SerialName("display_name") val displayName: String,
    val kind: String? = null,
    @SerialName("initial_members") val initialMembers: List<String> = emptyList(),
)
