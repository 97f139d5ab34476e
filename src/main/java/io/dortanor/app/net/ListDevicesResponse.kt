/*
 * Serializable wrapper for a "devices" array; if the key is absent, it decodes to an empty list.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ListDevicesResponse(
    val devices: List<DeviceListEntry> = emptyList(),
)
