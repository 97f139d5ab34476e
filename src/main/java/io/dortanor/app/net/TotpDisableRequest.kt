/*
 * Request body for disabling TOTP; code and backup_code are both optional and default to null.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TotpDisableRequest(
    val code: String? = null,
    @SerialName("backup_code") val backupCode: String? = null,
)
