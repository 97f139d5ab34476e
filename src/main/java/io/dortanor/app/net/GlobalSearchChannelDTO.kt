/*
 * Channel entry in search results; JSON display_name fills displayName, and a missing description
 * decodes as empty.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GlobalSearchChannelDTO(
    val id: String,
    @SerialName("display_name") val displayName: String,
    val description: String = "",
    val kind: String
)
