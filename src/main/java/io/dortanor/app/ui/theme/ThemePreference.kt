package io.dortanor.app.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide UI theme choice, persisted across launches in plain SharedPreferences so it's readable
 * at cold start. Exposed as a StateFlow so the Settings selector and the theme itself recompose the
 * moment it changes.
 */
object ThemePreference {
    private const val FILE = "dortanor_theme"
    private const val KEY = "choice"

    private val _choice = MutableStateFlow(ThemeChoice.Dark)
    val choice: StateFlow<ThemeChoice> = _choice.asStateFlow()

    private const val KEY_CUSTOM_ID = "custom_id"
    /** The active custom theme's id. */
    private val _customId = MutableStateFlow<String?>(null)
    val customId: StateFlow<String?> = _customId.asStateFlow()

    fun init(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // An unknown or unreadable stored name makes valueOf throw, so it falls back to Dark
        // instead of crashing at startup.
        _choice.value = prefs.getString(KEY, null)
            ?.let { runCatching { ThemeChoice.valueOf(it) }.getOrNull() }
            ?: ThemeChoice.Dark
        // Read whatever the current choice is, so this is null until setCustom has run at least
        // once.
        _customId.value = prefs.getString(KEY_CUSTOM_ID, null)
    }

    fun set(context: Context, value: ThemeChoice) {
        // The flow updates before apply() finishes its asynchronous disk write, so the UI switches
        // immediately.
        _choice.value = value
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, value.name)
            .apply()
    }

    /** Persist the chosen custom theme id and switch to the Custom palette. */
    fun setCustom(context: Context, customId: String) {
        _choice.value = ThemeChoice.Custom
        _customId.value = customId
        // Both keys go in one edit, so a Custom choice is never stored without its id.
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, ThemeChoice.Custom.name)
            .putString(KEY_CUSTOM_ID, customId)
            .apply()
    }
}
