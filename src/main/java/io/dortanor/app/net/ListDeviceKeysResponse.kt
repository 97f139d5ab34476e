/*
 * Serializable wrapper for a "devices" array of DeviceEncKeyDTO; decoding fails if the key is
 * missing.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ListDeviceKeysResponse(
    val devices: List<DeviceEncKeyDTO>
)
