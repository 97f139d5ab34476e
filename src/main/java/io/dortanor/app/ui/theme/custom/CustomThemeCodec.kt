package io.dortanor.app.ui.theme.custom

import kotlinx.serialization.json.Json

/** JSON encoding of a [CustomTheme] document. */
object CustomThemeCodec {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(theme: CustomTheme): String = json.encodeToString(CustomTheme.serializer(), theme)

    /** Throws on malformed JSON or a document whose schema is not [CustomTheme.SCHEMA]. */
    fun decode(text: String): CustomTheme {
        val theme = json.decodeFromString(CustomTheme.serializer(), text)
        require(theme.schema == CustomTheme.SCHEMA) { "unsupported theme schema: ${theme.schema}" }
        return theme
    }
}
