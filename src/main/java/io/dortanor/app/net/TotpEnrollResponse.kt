/*
 * Decodes the TOTP enrollment reply; none of the three snake_case fields has a default, so a
 * missing one fails decoding.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TotpEnrollResponse(
    @SerialName("totp_secret") val totpSecret: String,
    @SerialName("totp_provisioning_url") val totpProvisioningUrl: String,
    @SerialName("backup_codes") val backupCodes: List<String>,
)
