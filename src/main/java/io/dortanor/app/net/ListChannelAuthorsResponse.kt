/*
 * Wraps a serializable list of ChannelAuthorDTO entries; if the authors key is absent on decoding,
 * the list defaults to empty.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ListChannelAuthorsResponse(
    val authors: List<ChannelAuthorDTO> = emptyList(),
)
