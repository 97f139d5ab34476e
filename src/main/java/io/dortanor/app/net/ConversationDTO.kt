/*
 * Holds one conversation as decoded from JSON, mapping snake_case keys onto properties and keeping
 * timestamps as unparsed strings.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing other_members key decodes as an empty list; every other field is required.
 */
@Serializable
data class ConversationDTO(
    val id: String,
    val kind: String,
    @SerialName("display_name")  val displayName: String,
    @SerialName("created_by") val createdBy: String,
    @SerialName("litigation_hold") val litigationHold: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("other_members") val otherMembers: List<MemberSummaryDTO> = emptyList(),
)
