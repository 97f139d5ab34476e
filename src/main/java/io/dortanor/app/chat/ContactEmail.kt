package io.dortanor.app.chat

import kotlinx.serialization.Serializable

// A contact email address with a label; the label defaults to "other".
@Serializable
data class ContactEmail(
    val address: String,
    val label: String = "other",
)
