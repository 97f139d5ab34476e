/*
 * Holds the returned id; decoding fails if "id" is missing, since it has no default.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ThemeCatalogPublishResponse(
    val id: String,
)
