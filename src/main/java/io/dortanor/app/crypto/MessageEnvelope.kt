package io.dortanor.app.crypto

import kotlinx.serialization.Serializable

/**
 * Contenido de un mensaje. `v` es la versión del formato del envelope.
 */
@Serializable
data class MessageEnvelope(
    val v: Int = 1,
    val text: String = "",
    val att: List<EnvelopeAttachment> = emptyList(),
)

/**
 * Java callers read this as MessageEnvelopeKt.ENVELOPE_CONTENT_TYPE, a compile-time constant.
 */
const val ENVELOPE_CONTENT_TYPE: String = "application/x-dortanor-envelope+json"
