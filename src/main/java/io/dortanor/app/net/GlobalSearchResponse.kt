/*
 * Search results as user and channel lists, each empty when absent.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class GlobalSearchResponse(
    val users: List<GlobalSearchUserDTO> = emptyList(),
    val channels: List<GlobalSearchChannelDTO> = emptyList()
)
