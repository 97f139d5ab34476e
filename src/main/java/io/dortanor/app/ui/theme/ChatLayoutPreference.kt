/*
 * Keeps the chosen chat layout in a StateFlow and in a private preferences file. init loads the
 * stored name once and falls back to Stacked when it is absent or is not a ChatLayout name. set
 * updates the flow first and then queues the write, and applyFromTheme maps a theme's layout id
 * onto set. Until init runs, the flow reports Stacked.
 */
package io.dortanor.app.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Chat layout choice, persisted in plain SharedPreferences like [ThemePreference].
 */
object ChatLayoutPreference {
    private const val FILE = "dortanor_chat_layout"
    private const val KEY = "layout"

    private val _layout = MutableStateFlow(ChatLayout.Stacked)
    val layout: StateFlow<ChatLayout> = _layout.asStateFlow()

    fun init(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        _layout.value = prefs.getString(KEY, null)
            ?.let { runCatching { ChatLayout.valueOf(it) }.getOrNull() }
            ?: ChatLayout.Stacked
    }

    fun set(context: Context, value: ChatLayout) {
        _layout.value = value
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, value.name)
            .apply()
    }

    /** Applies a custom theme's chat layout template id; null or unknown keeps the current layout. */
    fun applyFromTheme(context: Context, chatLayout: String?) {
        // Matching ignores case, so the editor's stored id bubbles selects Bubbles.
        val value = ChatLayout.values().firstOrNull { it.name.equals(chatLayout, ignoreCase = true) } ?: return
        set(context, value)
    }
}
