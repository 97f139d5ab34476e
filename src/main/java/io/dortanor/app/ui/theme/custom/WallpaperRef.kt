/*
 * Describes a wallpaper as serializable data, either by a catalog or local id or with its image
 * carried inline.
 */
package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Wallpaper sources. All three variants share `dimOpacity` and
// `blurRadiusDp`, both defaulting to 0.
@Serializable
sealed interface WallpaperRef {
    val dimOpacity: Float
    val blurRadiusDp: Int

    @Serializable @SerialName("catalog")
    data class Catalog(
        val id: String,
        override val dimOpacity: Float = 0f,
        override val blurRadiusDp: Int = 0,
    ) : WallpaperRef

    @Serializable @SerialName("local")
    data class Local(
        val id: String,
        override val dimOpacity: Float = 0f,
        override val blurRadiusDp: Int = 0,
    ) : WallpaperRef

    /**
     * Unlike the id variants, this one carries its own image as a MIME type plus data text.
     */
    @Serializable @SerialName("embedded")
    data class Embedded(
        val mime: String,
        val data: String,
        override val dimOpacity: Float = 0f,
        override val blurRadiusDp: Int = 0,
    ) : WallpaperRef
}
