package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * message_ids has no default, so a body without it fails to decode.
 */
@Serializable
data class MarkReadRequest(
    @SerialName("message_ids") val messageIds: List<String>,
)
