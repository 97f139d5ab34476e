/*
 * Serializable data class for a theme publish request; SerialName annotations map three fields to
 * snake_case keys.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body and preview are Base64 strings; tags default to empty, and both preview fields default to
 * null.
 */
@Serializable
data class ThemeCatalogPublishRequest(
    val name: String,
    @SerialName("is_dark") val isDark: Boolean,
    @SerialName("is_public") val isPublic: Boolean,
    val tags: List<String> = emptyList(),
    @SerialName("body_base64") val bodyBase64: String,
    @SerialName("preview_base64") val previewBase64: String? = null,
    @SerialName("preview_mime") val previewMime: String? = null,
)
