/*
 * Holds one contact-match entry decoded by kotlinx.serialization; userId and displayName are
 * required, and a missing username or avatar_attachment_id decodes as null.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContactMatchEntryDTO(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    val username: String? = null,
    @SerialName("avatar_attachment_id") val avatarId: String? = null,
)
