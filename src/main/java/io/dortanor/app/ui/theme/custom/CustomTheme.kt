package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.Serializable

/**
 * Document describing a theme pack, serialized as JSON.
 *
 * The schema property pins the JSON layout.
 */
@Serializable
data class CustomTheme(
    val schema: String = SCHEMA,
    val id: String,
    val name: String,
    val author: String? = null,
    val description: String? = null,
    val tags: List<String> = emptyList(),
    val createdAt: String,
    /** Whether the theme is a dark theme. */
    val isDark: Boolean,
    val palette: ThemePalette? = null,
    val bubble: BubbleStyle? = null,
    val replyQuote: ReplyQuoteStyle? = null,
    val ogPreview: OgPreviewStyle? = null,
    val composer: ComposerStyle? = null,
    val iconTint: String? = null,
    val background: BackgroundStyle? = null,
    /** Chat layout template id; null when the theme does not set one. */
    val chatLayout: String? = null,
    /** Optional signature attached to the theme. */
    val signature: ThemeSignature? = null
) {
    companion object {
        /**
         * Default for schema: decoding JSON that lacks a schema field, or building a theme in code
         * without one, yields this value, so changing it relabels every such document.
         */
        const val SCHEMA = "dortanor.theme/v1"
    }
}
