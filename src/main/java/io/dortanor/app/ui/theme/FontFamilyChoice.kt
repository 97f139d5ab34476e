/*
 * Offers four font choices with display labels and maps each to a built-in Compose font family;
 * the exhaustive when forces any new choice to get a branch.
 */
package io.dortanor.app.ui.theme

import androidx.compose.ui.text.font.FontFamily

enum class FontFamilyChoice(val label: String) {
    Default("Clean (default)"),
    Serif("Classic serif"),
    Mono("Terminal mono"),
    Cursive("Flowing cursive"),
}

/**
 * Resolves a [FontFamilyChoice] to a built-in Compose [FontFamily].
 */
fun FontFamilyChoice.toFontFamily(): FontFamily = when (this) {
    FontFamilyChoice.Default -> FontFamily.Default
    FontFamilyChoice.Serif -> FontFamily.Serif
    // Mono is the only choice whose family name differs from its own.
    FontFamilyChoice.Mono -> FontFamily.Monospace
    FontFamilyChoice.Cursive -> FontFamily.Cursive
}
