/*
 * Carries theme fields for a partial update, each optional and null by default.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThemeCatalogPatchRequest(
    val name: String? = null,
    @SerialName("is_public") val isPublic: Boolean? = null,
    val tags: List<String>? = null
)
