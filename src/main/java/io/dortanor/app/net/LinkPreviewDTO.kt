package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only url is required; the other keys decode as null when absent.
 */
@Serializable
data class LinkPreviewDTO(
    val url: String,
    val title: String? = null,
    val description: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("site_name") val siteName: String? = null,
)
