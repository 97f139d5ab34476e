/*
 * Holds the channels decoded from a serialized response, using an empty list if the channels field
 * is absent.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable data class ListChannelsResponse(val channels: List<ChannelDTO> = emptyList())
