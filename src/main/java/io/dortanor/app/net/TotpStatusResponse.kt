/*
 * Decodes whether TOTP is enrolled; enrolled has no default, so the reply must include it.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class TotpStatusResponse(
    val enrolled: Boolean,
)
