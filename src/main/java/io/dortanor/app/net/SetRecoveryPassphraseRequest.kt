/*
 * Serializable wrapper whose single field is encoded under the new_passphrase key.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetRecoveryPassphraseRequest(
    @SerialName("new_passphrase") val newPassphrase: String,
)
