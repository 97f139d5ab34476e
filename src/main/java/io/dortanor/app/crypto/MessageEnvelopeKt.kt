@file:JvmName("MessageEnvelopeKt")

package io.dortanor.app.crypto

/**
 * Java callers read this as MessageEnvelopeKt.ENVELOPE_CONTENT_TYPE, a compile-time constant.
 */
const val ENVELOPE_CONTENT_TYPE: String = "application/x-dortanor-envelope+json"
