package io.dortanor.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.dortanor.app.ui.theme.custom.ThemePaint

/**
 * Visual tokens for *shape* and *decoration* choices: bubble corners,
 * composer rounding, outline borders on bubbles, and background paint.
 */
data class DortanorStyle(
    /** Corner radius applied to chat bubbles. */
    val bubbleRadius: Dp = 16.dp,
    /** Radius used on the "tail" corner of a bubble. */
    val bubbleTailRadius: Dp = 4.dp,
    /** Corner radius for the composer. */
    val composerRadius: Dp = 20.dp,
    /** Corner radius of the composer text field. */
    val composerFieldRadius: Dp = 20.dp,
    /** Corner radius for cards. */
    val cardRadius: Dp = 16.dp,
    /** Corner radius for generic buttons. */
    val buttonRadius: Dp = 12.dp,
    /** Corner radius for text fields. */
    val inputRadius: Dp = 12.dp,
    /** Border width applied around chat bubbles. 0 = no border. */
    val bubbleBorderWidth: Dp = 0.dp,
    val bubbleBorderColor: Color = Color.Transparent,
    /** Optional overrides for chat-bubble surfaces and text colors. */
    val ownBubbleBg: Color? = null,
    val otherBubbleBg: Color? = null,
    val ownBubbleTextOverride: Color? = null,
    val otherBubbleTextOverride: Color? = null,
    /** Optional per-theme paint for chat bubbles. */
    val ownBubblePaint: ThemePaint? = null,
    val otherBubblePaint: ThemePaint? = null,
    /** Optional override for the composer container. */
    val composerContainer: Color? = null,
    /** Optional override for the composer text field container. */
    val composerFieldContainer: Color? = null,
    /** Optional icon tint. */
    val iconTint: Color? = null,
    /** Path to a background wallpaper image. Null means "no wallpaper". */
    val backgroundWallpaperPath: String? = null,
    /** How much to dim the wallpaper. */
    val backgroundWallpaperDim: Float = 0f,
    /** Optional background brush. */
    val backgroundBrush: Brush? = null,
    /** Optional factory that builds a background Brush from the surface width and height. */
    val backgroundBrushFactory: ((Float, Float) -> Brush)? = null,
)
