/*
 * Follows the conversation store's scheme for message ids, but offers no way to unhide. init loads
 * the saved set into the state flow. hide adds an id, publishes the new set and queues the full
 * set for writing. isHidden reads the current in-memory value, so it reflects a hide at once.
 */
package io.dortanor.app.chat

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-device set of message ids the user has hidden. Stored in
 * SharedPreferences as a StringSet. Mirrors HiddenConversationsPreference.
 */
object HiddenMessagesPreference {
    private const val FILE = "dortanor_hidden_messages"
    private const val KEY = "ids"

    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids.asStateFlow()

    fun init(context: Context) {
        val sp = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        _ids.value = sp.getStringSet(KEY, emptySet())?.toSet() ?: emptySet()
    }

    fun hide(context: Context, messageId: String) {
        val next = _ids.value + messageId
        _ids.value = next
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY, next).apply()
    }

    fun isHidden(messageId: String): Boolean = messageId in _ids.value
}
