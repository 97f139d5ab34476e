package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id and name are required; missing flags decode as false and missing tags as an empty list.
 */
@Serializable
data class ThemeCatalogEntryDTO(
    val id: String,
    val name: String,
    @SerialName("is_dark") val isDark: Boolean = false,
    @SerialName("is_public") val isPublic: Boolean = false,
    val tags: List<String> = emptyList(),
)
