/*
 * Holds a decoded theme catalog list; a missing entries field decodes as empty.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ThemeCatalogListResponse(
    val entries: List<ThemeCatalogEntryDTO> = emptyList()
)
