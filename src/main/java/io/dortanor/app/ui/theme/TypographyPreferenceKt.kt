@file:JvmName("TypographyPreferenceKt")

package io.dortanor.app.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Resolves a [FontFamilyChoice] to a built-in Compose [FontFamily].
 */
fun FontFamilyChoice.toFontFamily(): FontFamily = when (this) {
    // The when is exhaustive, so a new FontFamilyChoice value won't compile until it is mapped
    // here.
    FontFamilyChoice.Default -> FontFamily.Default
    FontFamilyChoice.Serif -> FontFamily.Serif
    FontFamilyChoice.Mono -> FontFamily.Monospace
    FontFamilyChoice.Cursive -> FontFamily.Cursive
}
