package io.dortanor.app.auth

import io.dortanor.app.net.DeviceListEntry
import io.dortanor.app.net.DortanorApi

/**
 * Reloads this account's devices into [devices]; a failure lands in [error] and leaves the list as
 * it was. [loading] is true while the request runs.
 */
internal suspend fun refreshDevices(
    api: DortanorApi,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    devices: androidx.compose.runtime.MutableState<List<DeviceListEntry>>,
) {
    loading.value = true
    error.value = null
    runCatching { api.listDevices().devices }
        .onSuccess { devices.value = it }
        .onFailure { error.value = it.message ?: "load failed" }
    loading.value = false
}
