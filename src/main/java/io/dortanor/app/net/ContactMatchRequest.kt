package io.dortanor.app.net

import kotlinx.serialization.Serializable

/**
 * Wire format for the contact-discovery lookup.
 */
@Serializable
public data class ContactMatchRequest(
    val hashes: List<String>,
)
