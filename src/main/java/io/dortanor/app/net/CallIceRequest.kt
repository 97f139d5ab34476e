package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ICE candidate together with its SDP media id and media line index.
 */
@Serializable
data class CallIceRequest(
    val candidate: String,
    @SerialName("sdp_mid") val sdpMid: String,
    @SerialName("sdp_mline_index") val sdpMLineIndex: Int,
)
