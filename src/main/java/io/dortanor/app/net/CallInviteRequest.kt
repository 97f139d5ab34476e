package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for starting a call: the call's `media` kind and the local
 * SDP offer.
 */
@Serializable
data class CallInviteRequest(
    val media: String,
    @SerialName("sdp_offer") val sdpOffer: String,
)
