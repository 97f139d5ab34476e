/*
 * Converts between "#rrggbb"/"#rrggbbaa" hex strings and Compose colours, reducing a paint to one
 * colour through its primaryHex.
 */
package io.dortanor.app.ui.theme.custom

import androidx.compose.ui.graphics.Color

/**
 * Gradient paints use their first stop, so an empty stop list throws.
 */
fun ThemePaint.toDegradedColor(): Color = parseHexColor(primaryHex)

fun parseHexColor(hex: String): Color {
    require(hex.startsWith("#")) { "colour must start with #: $hex" }
    val body = hex.substring(1).let { if (it.length == 6) it else if (it.length == 8) it else throw IllegalArgumentException("colour must be #rrggbb or #rrggbbaa: $hex") }
    val rgb = body.toLong(16)
    // Alpha is the last byte here, so "#ff000080" gives red 1 and alpha 128/255, about 0.5.
    return if (body.length == 8) {
        Color(
            red = ((rgb shr 24) and 0xFFL) / 255f,
            green = ((rgb shr 16) and 0xFFL) / 255f,
            blue = ((rgb shr 8) and 0xFFL) / 255f,
            alpha = (rgb and 0xFFL) / 255f,
        )
    } else {
        Color(
            red = ((rgb shr 16) and 0xFFL) / 255f,
            green = ((rgb shr 8) and 0xFFL) / 255f,
            blue = (rgb and 0xFFL) / 255f,
            alpha = 1f,
        )
    }
}

fun Color.toHexString(): String {
    val a = (alpha * 255).toInt().coerceIn(0, 255)
    val r = (red * 255).toInt().coerceIn(0, 255)
    val g = (green * 255).toInt().coerceIn(0, 255)
    val b = (blue * 255).toInt().coerceIn(0, 255)
    // Always writes eight digits with alpha last, the form parseHexColor reads back.
    return "#%02x%02x%02x%02x".format(r, g, b, a)
}
