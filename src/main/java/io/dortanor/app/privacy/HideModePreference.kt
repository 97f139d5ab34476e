/*
 * Remembers the chosen HideMode in a plain, unencrypted preferences file and exposes it as a
 * StateFlow. init reads it back and falls back to AlwaysHidden when nothing, or an unknown name,
 * is stored. set updates the flow at once and writes to disk asynchronously.
 * PrivateChatsPreference reads mode during its own init, so this init must run first for that read
 * to see the saved choice.
 */
package io.dortanor.app.privacy

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object HideModePreference {
    private const val FILE = "dortanor_hide_mode"
    private const val KEY = "mode"

    private val _mode = MutableStateFlow(HideMode.AlwaysHidden)
    val mode: StateFlow<HideMode> = _mode.asStateFlow()

    fun init(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        _mode.value = prefs.getString(KEY, null)
            ?.let { runCatching { HideMode.valueOf(it) }.getOrNull() }
            ?: HideMode.AlwaysHidden
    }

    fun set(context: Context, value: HideMode) {
        _mode.value = value
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, value.name)
            .apply()
    }
}
