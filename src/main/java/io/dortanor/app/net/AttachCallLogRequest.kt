/*
 * Serializable request body carrying a single message id under the key message_id.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttachCallLogRequest(
    @SerialName("message_id") val messageId: String
)
