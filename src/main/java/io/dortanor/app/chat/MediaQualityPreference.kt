/*
 * Holds the app-wide media quality in a StateFlow and mirrors it to a private shared-preferences
 * boolean. The flow starts as Compressed, so collectors see that until init loads the stored
 * value; set updates the flow at once and persists it asynchronously.
 */
package io.dortanor.app.chat

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global media-quality preference, default [MediaQuality.Compressed],
 * persisted in shared preferences as a "compress" flag.
 */
object MediaQualityPreference {
    private const val FILE = "dortanor_media_quality"
    private const val KEY = "compress_default"

    private val _default = MutableStateFlow(MediaQuality.Compressed)
    val default: StateFlow<MediaQuality> = _default.asStateFlow()

    /** Load the saved preference. */
    fun init(context: Context) {
        // A missing key reads as true, so a fresh install resolves to Compressed.
        val saved = context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean(KEY, true)
        _default.value = if (saved) MediaQuality.Compressed else MediaQuality.Original
    }

    /** Set and persist the preference. */
    fun set(context: Context, quality: MediaQuality) {
        // Observers get the new value before apply() finishes writing in the background.
        _default.value = quality
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY, quality == MediaQuality.Compressed)
            .apply()
    }
}
