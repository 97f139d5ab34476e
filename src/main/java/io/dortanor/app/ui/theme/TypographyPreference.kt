package io.dortanor.app.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * UI typography prefs: the user's typeface FAMILY (none / serif / mono / cursive) and a SIZE
 * MULTIPLIER that scales the type scale. Plain SharedPreferences so the theme resolves instantly
 * at cold start.
 *
 * Persisted as the enum NAME + a Float. Defaults: Default family, 1.0× scale.
 */
object TypographyPreference {
    private const val FILE = "dortanor_typography"
    private const val K_FAMILY = "family"
    private const val K_SCALE = "scale"

    /** Sane multiplier bounds + the no-op default. */
    const val DEFAULT_SCALE = 1.0f
    const val MIN_SCALE = 0.85f
    const val MAX_SCALE = 1.4f

    private val _family = MutableStateFlow(FontFamilyChoice.Default)
    val family: StateFlow<FontFamilyChoice> = _family.asStateFlow()

    private val _scale = MutableStateFlow(DEFAULT_SCALE)
    val scale: StateFlow<Float> = _scale.asStateFlow()

    fun init(context: Context) {
        val p = prefs(context)
        // An unknown stored name falls back to Default instead of throwing.
        _family.value = p.getString(K_FAMILY, null)
            ?.let { runCatching { FontFamilyChoice.valueOf(it) }.getOrNull() }
            ?: FontFamilyChoice.Default
        // Clamped on load as well, so an out-of-range stored value such as 2.0 reads back as 1.4.
        _scale.value = p.getFloat(K_SCALE, DEFAULT_SCALE).coerceIn(MIN_SCALE, MAX_SCALE)
    }

    fun setFamily(context: Context, value: FontFamilyChoice) {
        _family.value = value
        prefs(context).edit().putString(K_FAMILY, value.name).apply()
    }

    fun setScale(context: Context, value: Float) {
        // Clamp once, before both the flow and storage, so they always hold the same value. For
        // example, 0.5 is stored as 0.85.
        val clamped = value.coerceIn(MIN_SCALE, MAX_SCALE)
        _scale.value = clamped
        prefs(context).edit().putFloat(K_SCALE, clamped).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
