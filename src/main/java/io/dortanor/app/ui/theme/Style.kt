package io.dortanor.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import io.dortanor.app.ui.theme.custom.pickers.toBrush

/** Built-in style presets. */
val ManhattanGoldStyle = DortanorStyle(
    8.dp, 2.dp, 14.dp, 10.dp, 10.dp, 8.dp, 8.dp, 1.dp,
    Color(0xFFF5E3A3), Color(0xFF2A2A2A), Color(0xFF1E1E1E), Color(0xFFF2F2F2),
    null, null, null,
    Color(0xFF000000), Color(0xFF2A2A2A),
    // Dark navy vertical gradient.
    backgroundBrush = Brush.verticalGradient(listOf(Color(0xFF1E2850), Color(0xFF0E1435), Color(0xFF050820))),
)

val PragueBlushStyle = DortanorStyle(
    24.dp, 8.dp, 28.dp, 26.dp, 22.dp, 22.dp, 22.dp, 1.5.dp,
    Color(0xFFE091A3),
)

val MoscowNightsStyle = DortanorStyle(
    16.dp, 4.dp, 20.dp, 20.dp, 16.dp, 12.dp, 12.dp,
)

val KyotoWisteriaStyle = DortanorStyle(
    22.dp, 8.dp, 28.dp, 24.dp, 22.dp, 16.dp, 16.dp,
)

/**
 * Without a provider, readers get a default DortanorStyle().
 */
val LocalDortanorStyle = compositionLocalOf { DortanorStyle() }

/** Default bubble shape for [mine], using the style's radii; the tail corner sits on the sender's side. */
fun DortanorStyle.bubbleShape(mine: Boolean): Shape =
    if (mine)
        /**
         * Corners run topStart, topEnd, bottomEnd, bottomStart, so the tail is bottom-end for own
         * bubbles and bottom-start for others, and it mirrors under RTL.
         */
        RoundedCornerShape(bubbleRadius, bubbleRadius, bubbleTailRadius, bubbleRadius)
    else
        RoundedCornerShape(bubbleRadius, bubbleRadius, bubbleRadius, bubbleTailRadius)

/**
 * The solid-or-gradient [Brush] a bubble ([mine]) should render, sized to [widthPx] x [heightPx].
 * When a [ownBubblePaint]/[otherBubblePaint] is set it wins; otherwise the flat
 * `*BubbleBg` (falling back to the caller's [defaultColor]) renders as a solid.
 */
fun DortanorStyle.bubbleBrush(mine: Boolean, widthPx: Float, heightPx: Float, defaultColor: Color): Brush {
    val paint = if (mine) ownBubblePaint else otherBubblePaint
    // A set paint always wins, even when the flat *BubbleBg colour is also set.
    if (paint != null) return paint.toBrush(widthPx, heightPx)
    val bg = if (mine) ownBubbleBg ?: defaultColor else otherBubbleBg ?: defaultColor
    // Two equal stops paint a flat fill while keeping the same Brush return type as the paint
    // path.
    return Brush.linearGradient(listOf(bg, bg))
}
