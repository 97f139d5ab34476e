/*
 * Carries login credentials as JSON, with optional second-factor codes and an optional
 * LoginDevice.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only email and password lack defaults.
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    @SerialName("totp_code") val totpCode: String? = null,
    @SerialName("backup_code") val backupCode: String? = null,
    val device: LoginDevice? = null,
)
