/*
 * Revokes a device through the api and then refreshes the list; any exception is caught and its
 * message is stored in error.
 */
package io.dortanor.app.auth

import io.dortanor.app.net.DeviceListEntry
import io.dortanor.app.net.DortanorApi

internal suspend fun revokeDevice(
    api: DortanorApi,
    entry: DeviceListEntry,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    devices: androidx.compose.runtime.MutableState<List<DeviceListEntry>>,
) {
    runCatching {
        api.revokeDevice(entry.id)
        // Runs only after revokeDevice returns, so a failed revoke leaves the device list
        // unchanged.
        refreshDevices(api, loading, error, devices)
    }
        .onFailure { error.value = it.message ?: "revoke failed" }
}
