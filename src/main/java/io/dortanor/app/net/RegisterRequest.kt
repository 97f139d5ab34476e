/*
 * Holds sign-up data for serialization, mapping the multi-word properties to snake_case keys.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Duress PIN, recovery passphrase and TOTP flag are optional, defaulting to null, null and false.
 */
@Serializable
data class RegisterRequest(
    val email: String,
    @SerialName("display_name") val displayName: String,
    val password: String,
    @SerialName("duress_pin") val duressPin: String? = null,
    @SerialName("recovery_passphrase") val recoveryPassphrase: String? = null,
    @SerialName("enable_totp") val enableTotp: Boolean = false
)
