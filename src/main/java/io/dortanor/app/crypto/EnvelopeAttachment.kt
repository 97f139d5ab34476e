package io.dortanor.app.crypto

import kotlinx.serialization.Serializable

/**
 * One attachment named inside a message envelope: its id, its per-attachment key (Base64) and an
 * optional file name.
 */
@Serializable
data class EnvelopeAttachment(
    val id: String,
    val keyB64: String,
    val name: String? = null,
)
