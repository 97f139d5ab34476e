/*
 * Wraps a serialized list of messages; decoding fails if "messages" is absent.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ListMessagesResponse(
    val messages: List<MessageDTO>
)
