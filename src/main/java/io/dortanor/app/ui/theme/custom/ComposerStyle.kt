package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.Serializable

/**
 * Composer surface tokens. Every field is optional and defaults to null.
 */
@Serializable
data class ComposerStyle(
    val container: ThemePaint? = null,
    val fieldContainer: ThemePaint? = null,
    val fieldBorder: ThemePaint? = null,
    val fieldBorderWidth: Int? = null,
    val placeholderColor: String? = null,
    val cursorColor: String? = null,
    val textColor: String? = null,
    /** Outer composer radius. */
    val radius: Int? = null,
    /** Inner input-field radius. */
    val fieldRadius: Int? = null,
)
