/*
 * Defines the app's base Material 3 type scale on the system default sans family, then rebuilds it
 * from the user's font family and size multiplier. `themed` runs ten styles through `tuned`, which
 * swaps the family and multiplies font size and line height by the same factor. Weight and every
 * other style field carry over unchanged.
 */
package io.dortanor.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Typography on the system default sans family.
private val defaultFamily = FontFamily.Default

/**
 * Only six styles are set here. The rest keep the Material 3 defaults, and `themed` still scales
 * those. Line height sits above size, so 16sp body text gets a 24sp line.
 */
val DortanorTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = defaultFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 34.sp,
        lineHeight = 40.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = defaultFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 22.sp,
        lineHeight = 28.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = defaultFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = defaultFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = defaultFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = defaultFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
)

/** Scales a resolved size/line-height by the user factor. */
private fun TextUnit.scaled(f: Float): TextUnit = (value * f).sp

/**
 * Size and line height scale together, which keeps their ratio. At scale 1.4, bodyMedium's
 * 14sp/20sp becomes 19.6sp/28sp. The scale is not clamped here.
 */
private fun TextStyle.tuned(family: FontFamily, scale: Float) = copy(
    fontFamily = family,
    fontSize = fontSize.scaled(scale),
    lineHeight = lineHeight.scaled(scale),
)

/** Applies the user's font family + size multiplier to the styles below. */
fun Typography.themed(family: FontFamily, scale: Float): Typography = Typography(
    displayLarge = displayLarge.tuned(family, scale),
    titleLarge = titleLarge.tuned(family, scale),
    titleMedium = titleMedium.tuned(family, scale),
    titleSmall = titleSmall.tuned(family, scale),
    bodyLarge = bodyLarge.tuned(family, scale),
    bodyMedium = bodyMedium.tuned(family, scale),
    bodySmall = bodySmall.tuned(family, scale),
    labelLarge = labelLarge.tuned(family, scale),
    labelMedium = labelMedium.tuned(family, scale),
    labelSmall = labelSmall.tuned(family, scale),
)
