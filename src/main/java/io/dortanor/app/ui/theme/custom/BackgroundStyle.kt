/*
 * Models a theme background as one of three serializable variants, told apart in encoded form by
 * their SerialName tags.
 */
package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BackgroundStyle {
  @Serializable
  @SerialName("wallpaper")
  data class Wallpaper(val wallpaper: WallpaperRef) : BackgroundStyle

  @Serializable
  @SerialName("solid")
  data class Solid(val paint: ThemePaint) : BackgroundStyle

  /**
   * Holds the same payload type as Solid, so only the tag distinguishes them.
   */
  @Serializable
  @SerialName("gradient")
  data class Gradient(val paint: ThemePaint) : BackgroundStyle
}
