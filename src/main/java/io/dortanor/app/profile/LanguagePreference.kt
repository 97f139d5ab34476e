package io.dortanor.app.profile

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import io.dortanor.app.help.ContentCache
import java.util.Locale

/**
 * The app's own language choice. An empty tag means the system default. MainActivity wraps its
 * base context with [apply], so a change takes effect when the activity is recreated.
 */
object LanguagePreference {
    private const val FILE = "dortanor_language"
    private const val KEY = "tag"

    /** (tag, name) pairs the language picker offers; each has its strings in res/. */
    val SUPPORTED: List<Pair<String, String>> = listOf("en" to "English", "ru" to "Русский", "cs" to "Čeština")

    fun get(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    fun set(context: Context, tag: String) {
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY, tag).apply()
    }

    fun apply(context: Context): Context {
        val tag = get(context)
        // The JVM default locale follows too: the help pages (ContentCache) pick their language from it.
        val locale = if (tag.isEmpty()) Resources.getSystem().configuration.locales[0] else Locale.forLanguageTag(tag)
        if (locale != Locale.getDefault()) { Locale.setDefault(locale); ContentCache.warmAll(context) }
        if (tag.isEmpty()) return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        return context.createConfigurationContext(config)
    }
}
