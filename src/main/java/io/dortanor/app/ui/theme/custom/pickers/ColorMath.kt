/*
 * Builds Compose brushes from theme paints sized to a drawing area, and edits gradient stop lists.
 * Each gradient branch parses hex stops into offset-colour pairs; linear geometry comes from an
 * angle about the centre, radial from a centre and radius scaled to the area. New stops split the
 * widest gap and get their colour from blendHex.
 */
package io.dortanor.app.ui.theme.custom.pickers

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import io.dortanor.app.ui.theme.custom.GradientStop
import io.dortanor.app.ui.theme.custom.ThemePaint
import io.dortanor.app.ui.theme.custom.parseHexColor
import io.dortanor.app.ui.theme.custom.toHexString
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

fun ThemePaint.toBrush(widthPx: Float, heightPx: Float, preferLinearForAll: Boolean = false): Brush {
    return when (this) {
        is ThemePaint.Solid -> {
            val c = parseHexColor(color)
            // A two-stop gradient of a single colour draws as a flat fill while still returning a
            // Brush.
            Brush.linearGradient(listOf(c, c))
        }

        is ThemePaint.Linear -> {
            val colors = stops.map { parseHexColor(it.color) }
            val offsets = stops.map { it.offset }
            val stopsArray = colors.zip(offsets).map { (c, o) -> o to c }.toTypedArray<Pair<Float, Color>>()

            // Gradient line runs through the center along the angle (0° points up).
            val angle = Math.toRadians(angleDeg.toDouble())
            val cx = widthPx / 2f
            val cy = heightPx / 2f
            // At 90° in a 200 by 100 area, half is 100, dx is 100 and dy is about 0, so the line
            // runs from (0, 50) to (200, 50).
            val half = (max(widthPx, heightPx) / 2f)
            val dx = (half * sin(angle)).toFloat()
            val dy = (-half * cos(angle)).toFloat()
            Brush.linearGradient(
                colorStops = stopsArray,
                start = Offset(cx - dx, cy - dy),
                end = Offset(cx + dx, cy + dy),
                tileMode = TileMode.Clamp
            )
        }

        is ThemePaint.Radial -> {
            val colors = stops.map { parseHexColor(it.color) }
            val offsets = stops.map { it.offset }
            val stopsArray = colors.zip(offsets).map { (c, o) -> o to c }.toTypedArray<Pair<Float, Color>>()
            if (preferLinearForAll) {
                // With no start or end given, Compose's default runs from the top-left corner
                // toward the bottom-right.
                Brush.linearGradient(*stopsArray)
            } else {
                val cx = center.x * widthPx
                val cy = center.y * heightPx
                val r = radius * (min(widthPx, heightPx) / 2f)
                Brush.radialGradient(
                    colorStops = stopsArray,
                    center = Offset(cx, cy),
                    radius = r,
                    tileMode = TileMode.Clamp
                )
            }
        }
    }
}

// Inserts a blended stop in the middle of the widest gap between neighbouring stops.
fun List<GradientStop>.withInsertedStop(): List<GradientStop> {
    if (isEmpty()) return listOf(GradientStop(0f, "#000000ff"), GradientStop(1f, "#ffffffff"))
    // Lists that already hold eight or more stops come back unchanged and unsorted.
    if (size >= 8) return this
    val sorted = sortedBy { it.offset }
    var idx = 0
    var max = -1f
    // The strict comparison keeps the first of equal gaps; for offsets 0, 0.2 and 1 the gaps are
    // 0.2 and 0.8, so idx is 1.
    for (i in 0 until sorted.size - 1) {
        val gap = sorted[i + 1].offset - sorted[i].offset
        if (gap > max) {
            max = gap
            idx = i
        }
    }
    val a = sorted[idx]
    // A single stop has no neighbour: the new stop goes halfway to the end, in its colour.
    val b = sorted.getOrElse(idx + 1) { GradientStop(1f, a.color) }
    val mid = (a.offset + b.offset) / 2f
    val midColor = blendHex(a.color, b.color, 0.5f)
    // Inserting right after idx keeps the list sorted; in that example a stop at 0.6 lands in
    // position 2.
    return (sorted.toMutableList().apply { add(idx + 1, GradientStop(mid, midColor)) }).toList()
}

/**
 * Blends every channel, alpha included, linearly: t of 0 gives a, 1 gives b, and 0.5 gives the
 * midpoint.
 */
fun blendHex(a: String, b: String, t: Float): String {
    val ca = parseHexColor(a)
    val cb = parseHexColor(b)
    val r = ca.red + (cb.red - ca.red) * t
    val g = ca.green + (cb.green - ca.green) * t
    val b2 = ca.blue + (cb.blue - ca.blue) * t
    val a2 = ca.alpha + (cb.alpha - ca.alpha) * t
    return Color(r, g, b2, a2).toHexString()
}
