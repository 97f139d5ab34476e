package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Field names are snake_case on the wire; we use @SerialName to map the
// Kotlin camelCase property names so the rest of the app can stay idiomatic.
@Serializable
data class MemberSummaryDTO(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("avatar_attachment_id") val avatarId: String? = null,
)
