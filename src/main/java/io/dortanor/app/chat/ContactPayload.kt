package io.dortanor.app.chat

import kotlinx.serialization.Serializable

/**
 * A shared contact: a display name plus optional phone numbers and e-mail
 * addresses. [v] is the payload format version.
 */
@Serializable
data class ContactPayload(
    val v: Int = 1,
    val displayName: String,
    val phones: List<ContactPhone> = emptyList(),
    val emails: List<ContactEmail> = emptyList(),
)
