/*
 * Decodes a device-link status reply, in which only state is required; every other field falls
 * back to null when the JSON omits it.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * targetPublicKey is read from the JSON key target_public_encryption_key, and the timestamps stay
 * as unparsed strings.
 */
@Serializable
data class DeviceLinkStatusResponse(
    val state: String,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("consumed_at") val consumedAt: String? = null,
    @SerialName("target_device_id") val targetDeviceId: String? = null,
    @SerialName("target_public_encryption_key") val targetPublicKey: String? = null,
    @SerialName("target_platform") val targetPlatform: String? = null,
    @SerialName("target_display_name") val targetDisplayName: String? = null,
)
