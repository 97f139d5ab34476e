/*
 * Keeps unsent message text for each conversation in private SharedPreferences, keyed by
 * conversation id; set and clear write through apply.
 */
package io.dortanor.app.chat

import android.content.Context

object DraftStore {
  private const val FILE = "dortanor_message_drafts"

  /**
   * Returns an empty string when no draft is stored.
   */
  fun get(context: Context, conversationId: String): String {
    return context.applicationContext
      .getSharedPreferences(FILE, Context.MODE_PRIVATE)
      .getString(conversationId, "")
      .orEmpty()
  }

  fun set(context: Context, conversationId: String, text: String) {
    val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    // Empty text removes the key instead of storing it.
    if (text.isEmpty()) prefs.edit().remove(conversationId).apply()
    else prefs.edit().putString(conversationId, text).apply()
  }

  fun clear(context: Context, conversationId: String) {
    context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
      .edit().remove(conversationId).apply()
  }
}
