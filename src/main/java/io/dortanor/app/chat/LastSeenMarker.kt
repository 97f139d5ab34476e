package io.dortanor.app.chat

import android.content.Context

/**
 * Remembers the newest seen message id per conversation.
 *
 * Storage: SharedPreferences, file `dortanor_last_seen`. Each entry maps
 * `conversationId` -> `messageId`.
 */
object LastSeenMarker {
    private const val FILE = "dortanor_last_seen"

    /**
     * Returns null when nothing has been saved for this conversation.
     */
    fun get(context: Context, conversationId: String): String? =
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(conversationId, null)

    /**
     * Overwrites without comparing, so passing an older id replaces a newer one.
     */
    fun save(context: Context, conversationId: String, latestMessageId: String) {
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(conversationId, latestMessageId)
            .apply()
    }
}
