/*
 * Holds the channel subscribers decoded from a serialized response body.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

/**
 * If the subscribers field is absent, decoding yields an empty list.
 */
@Serializable
data class ListChannelSubscribersResponse(
    val subscribers: List<ChannelSubscriberDTO> = emptyList()
)
