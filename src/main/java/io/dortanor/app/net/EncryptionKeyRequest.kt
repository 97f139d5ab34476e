/*
 * Serializable body carrying a single public key, encoded under the wire name public_key.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EncryptionKeyRequest(@SerialName("public_key") val publicKey: String)
