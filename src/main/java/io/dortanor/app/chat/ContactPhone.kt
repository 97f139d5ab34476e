package io.dortanor.app.chat

import kotlinx.serialization.Serializable

/**
 * A single phone number with its label.
 */
@Serializable
data class ContactPhone(
    val number: String,
    val label: String = "other",
)
