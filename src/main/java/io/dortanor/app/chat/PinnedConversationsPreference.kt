/*
 * Keeps the set of pinned conversation ids in memory as a StateFlow and mirrors it to private
 * SharedPreferences. init loads the stored set, and toggle updates the flow and then writes the
 * whole new set back. init should run first, or a toggle overwrites the stored set with the
 * in-memory one.
 */
package io.dortanor.app.chat

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PinnedConversationsPreference {
    private const val FILE = "dortanor_pinned_conversations"
    private const val KEY = "ids"

    // Default empty set — no conversations pinned.
    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids.asStateFlow()

    fun init(context: Context) {
        val prefs = context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // toSet copies the set that SharedPreferences returns. A missing key gives an empty set.
        _ids.value = prefs.getStringSet(KEY, emptySet())
            ?.toSet() ?: emptySet()
    }

    /** Toggle pin state for [conversationId]. Persists immediately. */
    fun toggle(context: Context, conversationId: String) {
        val updated = _ids.value.toMutableSet().apply {
            if (contains(conversationId)) remove(conversationId) else add(conversationId)
        }
        _ids.value = updated
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY, updated)
            .apply()
    }

    /**
     * Reads the current value once, so nothing is notified on later changes. Collect ids for that.
     */
    fun isPinned(conversationId: String): Boolean = _ids.value.contains(conversationId)
}
