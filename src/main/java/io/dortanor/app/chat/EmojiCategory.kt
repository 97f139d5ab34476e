package io.dortanor.app.chat

/**
 * A titled group of emoji shown in the emoji picker.
 */
internal data class EmojiCategory(
    val title: String,
    val emoji: List<String>,
)
