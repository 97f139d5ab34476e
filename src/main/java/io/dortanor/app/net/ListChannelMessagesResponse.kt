/*
 * Wraps a serializable list of ChannelMessageDTO entries; if the messages key is absent on
 * decoding, the list defaults to empty.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ListChannelMessagesResponse(
    val messages: List<ChannelMessageDTO> = emptyList(),
)
