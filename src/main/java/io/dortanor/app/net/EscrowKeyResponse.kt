/*
 * Serializable result pairing a public key, read from public_key, with the name of its algorithm.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EscrowKeyResponse(
    @SerialName("public_key") val publicKey: String,
    val algorithm: String,
)
