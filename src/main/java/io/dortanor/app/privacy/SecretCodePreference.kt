package io.dortanor.app.privacy

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The optional secret code, at least [MIN_LENGTH] characters long.
 *
 * It lives in [EncryptedSharedPreferences] backed by an AES-256-GCM master
 * key, so the file's contents are encrypted at rest.
 */
object SecretCodePreference {

    private const val FILE = "dortanor_secret_code"
    private const val KEY = "code"

    private val _isSet = MutableStateFlow(false)
    val isSet: StateFlow<Boolean> = _isSet.asStateFlow()

    private var prefs: SharedPreferences? = null

    /** Wire up the encrypted prefs. */
    fun init(context: Context) {
        val ctx = context.applicationContext
        val masterKey = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            ctx,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        // A blank stored value counts as no code, the same as a missing one.
        _isSet.value = !prefs?.getString(KEY, null).isNullOrBlank()
    }

    /** Sets or clears the code. Null input, or input shorter than [MIN_LENGTH] after trimming, clears it. */
    fun set(code: String?) {
        // Before init, set does nothing and isSet keeps its value.
        val p = prefs ?: return
        // Surrounding whitespace is dropped, so "  abcd " is stored as "abcd".
        val squeezed = code?.trim().orEmpty()
        p.edit().apply {
            if (squeezed.length >= MIN_LENGTH) putString(KEY, squeezed) else remove(KEY)
            apply()
        }
        // Uses the same length test as the write above, so isSet agrees with what was stored.
        _isSet.value = squeezed.length >= MIN_LENGTH
    }

    /** True iff [candidate] equals the stored code (any length ≥ [MIN_LENGTH]). */
    fun matches(candidate: String): Boolean {
        // False before init or when no code is stored. The candidate is not trimmed, so " abcd"
        // never matches a stored "abcd".
        val expected = prefs?.getString(KEY, null) ?: return false
        // Constant-time compare; the length check still discloses the secret length.
        if (expected.length != candidate.length) return false
        var diff = 0
        // ORing every XOR keeps any mismatch, and the loop never exits early.
        for (i in expected.indices) diff = diff or (expected[i].code xor candidate[i].code)
        return diff == 0
    }

    /** True iff [candidate], reversed, equals the stored code. */
    fun matchesReversed(candidate: String): Boolean {
        // With "abcd" stored, "dcba" matches.
        return matches(candidate.reversed())
    }

    /** True iff the stored code is set AND reads the same in both directions. */
    fun isPalindrome(): Boolean {
        // False before init or when no code is stored.
        val stored = prefs?.getString(KEY, null) ?: return false
        return stored == stored.reversed()
    }

    const val MIN_LENGTH = 4
}
