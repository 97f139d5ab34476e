/*
 * Carries an email, recovery passphrase and new password for serialization, using snake_case keys
 * for the two multi-word fields.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecoverPasswordRequest(
    val email: String,
    @SerialName("recovery_passphrase") val recoveryPassphrase: String,
    @SerialName("new_password") val newPassword: String
)
