/*
 * Serializable body pairing a target device id, serialized as target_device_id, with its wrap
 * entries.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PutDeviceLinkExtraWrapsRequest(
    @SerialName("target_device_id") val targetDeviceId: String,
    val wraps: List<DeviceLinkExtraWrapEntry>,
)
