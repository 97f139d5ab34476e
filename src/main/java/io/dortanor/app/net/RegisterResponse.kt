package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Registration response, optionally carrying TOTP enrollment fields:
 *   - `totpSecret`          — TOTP seed.
 *   - `totpProvisioningUrl` — provisioning URL for authenticator apps.
 *   - `backupCodes`         — fallback codes; empty when none are issued.
 */
@Serializable
data class RegisterResponse(
    @SerialName("user_id")              val userId: String,
    @SerialName("totp_enabled")         val totpEnabled: Boolean = false,
    @SerialName("totp_secret")          val totpSecret: String = "",
    @SerialName("totp_provisioning_url") val totpProvisioningUrl: String = "",
    @SerialName("backup_codes")         val backupCodes: List<String> = emptyList(),
)
