/*
 * Passes the api and all three state holders unchanged to refreshDevices, so loading behaves
 * exactly as a refresh does.
 */
package io.dortanor.app.auth

import io.dortanor.app.net.DeviceListEntry
import io.dortanor.app.net.DortanorApi

internal suspend fun loadLinkedDevices(
    api: DortanorApi,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    devices: androidx.compose.runtime.MutableState<List<DeviceListEntry>>,
) = refreshDevices(api, loading, error, devices)
