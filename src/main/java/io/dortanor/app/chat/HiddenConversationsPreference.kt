/*
 * Keeps the device's set of hidden conversation ids in memory as an observable state flow and
 * saves each change to private SharedPreferences. init loads the saved set and has to run first:
 * until then ids is empty, and a hide would write a set without the earlier entries. hide and
 * unhide build the new set, publish it, then write the whole set back.
 */
package io.dortanor.app.chat

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-device set of conversation ids the user has hidden. Stored in
 * SharedPreferences as a StringSet.
 */
object HiddenConversationsPreference {
    private const val FILE = "dortanor_hidden_conversations"
    private const val KEY = "ids"

    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids.asStateFlow()

    fun init(context: Context) {
        val sp = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        _ids.value = sp.getStringSet(KEY, emptySet())?.toSet() ?: emptySet()
    }

    fun hide(context: Context, conversationId: String) {
        // Adding an id that is already present leaves the set unchanged.
        val next = _ids.value + conversationId
        _ids.value = next
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY, next).apply()
    }

    fun unhide(context: Context, conversationId: String) {
        val next = _ids.value - conversationId
        _ids.value = next
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY, next).apply()
    }

    fun isHidden(conversationId: String): Boolean = conversationId in _ids.value
}
