/*
 * Response parsed from JSON with snake_case names, giving the sender key id, an integer epoch and
 * the rotation reason.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublishChannelSenderKeyResponse(
    @SerialName("sender_key_id")
    val senderKeyId: String,
    val epoch: Int,
    @SerialName("rotation_reason")
    val rotationReason: String
)
