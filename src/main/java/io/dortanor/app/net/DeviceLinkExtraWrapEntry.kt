package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is missing.
 */
@Serializable
data class DeviceLinkExtraWrapEntry(
    @SerialName("message_id") val messageId: String,
    @SerialName("ephemeral_pub") val ephemeralPub: String,
    @SerialName("wrap_nonce") val wrapNonce: String,
    @SerialName("wrapped_cek") val wrappedCek: String,
)
