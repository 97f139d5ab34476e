/*
 * A serializable holder for a public key, a nonce and a wrapped key, each a string under a
 * snake_case JSON key.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExtraWrapDTO(
    @SerialName("ephemeral_pub") val ephemeralPub: String,
    @SerialName("wrap_nonce") val wrapNonce: String,
    @SerialName("wrapped_cek") val wrappedCek: String
)
