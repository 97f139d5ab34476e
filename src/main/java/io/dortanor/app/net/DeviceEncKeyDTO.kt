package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Public encryption key of one of a user's devices.
 */
@Serializable
data class DeviceEncKeyDTO(
    @SerialName("device_id") val deviceId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("public_encryption_key") val publicEncryptionKey: String,
)
