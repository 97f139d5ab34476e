/*
 * Serializable record tying one user's device to a wrap blob string, using snake_case JSON keys.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class ChannelDeviceWrapDTO(
  @SerialName("user_id") val userId: String,
  @SerialName("device_id") val deviceId: String,
  @SerialName("wrap_blob") val wrapBlob: String
)
