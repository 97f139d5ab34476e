package io.dortanor.app.chat

/**
 * A selection made in the sticker/emoji panel.
 */
sealed interface PanelPick {
    /**
     * Emoji carries the glyph text itself, not a pack reference.
     */
    data class Emoji(val glyph: String) : PanelPick
    data class Sticker(val pack: String, val id: String, val ext: String) : PanelPick
}
