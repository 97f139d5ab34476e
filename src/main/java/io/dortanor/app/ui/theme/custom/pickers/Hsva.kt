/*
 * Holds a colour as hue, saturation, value and alpha, and converts both ways with Compose colours
 * using the six-sector HSV formulas. Hex strings pass through parseHexColor and toHexString, and
 * fromHex returns null when parsing throws.
 */
package io.dortanor.app.ui.theme.custom.pickers

import androidx.compose.ui.graphics.Color
import io.dortanor.app.ui.theme.custom.parseHexColor
import io.dortanor.app.ui.theme.custom.toHexString

data class Hsva(
    val hue: Float,       // 0..360
    val saturation: Float, // 0..1
    val value: Float,     // 0..1
    val alpha: Float      // 0..1
) {
    fun toComposeColor(): Color {
        val h = hue
        val s = saturation
        val v = value
        val c = v * s
        val x = c * (1 - kotlin.math.abs((h / 60f) % 2f - 1))
        val m = v - c
        // Hue picks one of six 60° sectors; at hue 120 with full saturation and value, c is 1 and
        // x is 0, giving pure green.
        val (rPrime, gPrime, bPrime) = when {
            h < 60f -> Triple(c, x, 0f)
            h < 120f -> Triple(x, c, 0f)
            h < 180f -> Triple(0f, c, x)
            h < 240f -> Triple(0f, x, c)
            h < 300f -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        return Color(
            red = (rPrime + m).coerceIn(0f, 1f),
            green = (gPrime + m).coerceIn(0f, 1f),
            blue = (bPrime + m).coerceIn(0f, 1f),
            alpha = alpha.coerceIn(0f, 1f)
        )
    }

    fun toHexString(): String = toComposeColor().toHexString()

    companion object {
        fun fromComposeColor(c: Color): Hsva {
            val r = c.red
            val g = c.green
            val b = c.blue
            val maxC = maxOf(r, g, b)
            val minC = minOf(r, g, b)
            val delta = maxC - minC

            val h = when {
                delta == 0f -> 0f
                // A red maximum can give a negative hue, which is wrapped by adding 360: magenta
                // (1, 0, 1) gives -60, then 300.
                maxC == r -> 60f * (((g - b) / delta) % 6f)
                maxC == g -> 60f * (((b - r) / delta) + 2f)
                else -> 60f * (((r - g) / delta) + 4f)
            }.let { if (it < 0f) it + 360f else it }

            // Black has a zero maximum, so saturation is set to 0 instead of dividing by zero.
            val s = if (maxC == 0f) 0f else delta / maxC
            val v = maxC
            return Hsva(h, s, v, c.alpha)
        }

        fun fromHex(hex: String): Hsva? = runCatching { fromComposeColor(parseHexColor(hex)) }.getOrNull()
    }
}
