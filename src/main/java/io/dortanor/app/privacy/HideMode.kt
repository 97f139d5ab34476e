package io.dortanor.app.privacy

/**
 * When private chats are hidden.
 */
enum class HideMode {
    /** Default. Private chats start hidden. */
    AlwaysHidden,

    /**
     * Private chats start visible and are hidden while duress mode is active.
     */
    OnlyAfterDuress,
}
