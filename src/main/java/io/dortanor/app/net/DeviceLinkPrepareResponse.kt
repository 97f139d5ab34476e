/*
 * Decodes a device-link prepare reply: a token plus its expiry, kept as unparsed text.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceLinkPrepareResponse(
    val token: String,
    @SerialName("expires_at") val expiresAt: String,
)
