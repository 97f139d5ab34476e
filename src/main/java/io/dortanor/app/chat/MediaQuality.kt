package io.dortanor.app.chat

/**
 * Quality at which attached media is sent. [Compressed] is the default.
 */
enum class MediaQuality {
    /**
     * Only two values, so the preference persists this as one Boolean flag.
     */
    Compressed,
    Original,
}
