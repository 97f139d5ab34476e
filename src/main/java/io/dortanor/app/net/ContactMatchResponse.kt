/*
 * Serializable contact-match response; an absent matches field decodes as an empty list.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
public data class ContactMatchResponse(
    val matches: List<ContactMatchEntryDTO> = emptyList(),
)
