/*
 * Wraps a serializable list of ChannelPendingWrapDTO entries; if the pending key is absent on
 * decoding, the list defaults to empty.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ListChannelPendingWrapsResponse(
    val pending: List<ChannelPendingWrapDTO> = emptyList(),
)
