/*
 * Serializes a list of message IDs under the JSON key message_ids.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AckRequest(
    @SerialName("message_ids")
    val messageIds: List<String>,
)
