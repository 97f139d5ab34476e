/*
 * Serializable request body carrying an escrow-wrapped key, per-device wraps and an optional
 * reason; the key is sent as escrow_wrapped_key.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublishChannelSenderKeyRequest(
    @SerialName("escrow_wrapped_key")
    val escrowWrappedKey: String,
    val reason: String? = null,
    val wraps: List<ChannelDeviceWrapDTO>
)
