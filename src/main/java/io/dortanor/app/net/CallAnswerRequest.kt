/*
 * Serializable body carrying a single SDP answer string under the JSON key sdp_answer.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CallAnswerRequest(
    @SerialName("sdp_answer") val sdpAnswer: String,
)
