package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.Serializable

/** Material colour roles as lowercase `#rrggbb[aa]` hex strings; every field is optional. */
@Serializable
data class ThemePalette(
    val primary: String? = null,
    val onPrimary: String? = null,
    val secondary: String? = null,
    val onSecondary: String? = null,
    val background: String? = null,
    val onBackground: String? = null,
    val surface: String? = null,
    val onSurface: String? = null,
    val surfaceVariant: String? = null,
    val onSurfaceVariant: String? = null,
)
