package io.dortanor.app.security

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the app is locked behind a biometric prompt. Plain SharedPreferences, off by default.
 */
object BiometricPreference {
    private const val FILE = "dortanor_biometric"
    private const val KEY = "enabled"

    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    fun init(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        _enabled.value = prefs.getBoolean(KEY, false)
    }

    fun set(context: Context, value: Boolean) {
        // The flow updates at once. apply() writes to disk asynchronously.
        _enabled.value = value
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY, value)
            .apply()
    }
}
