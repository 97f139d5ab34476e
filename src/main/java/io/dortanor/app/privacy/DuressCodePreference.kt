/*
 * Keeps a single duress code in an encrypted preferences file, checks entered codes against it,
 * and reports through isSet whether a usable code is stored. init must run first: it opens the
 * file with an AES-256-GCM master key and sets isSet, and until then set does nothing and matches
 * returns false.
 */
package io.dortanor.app.privacy

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Duress unlock code stored encrypted at rest.
 */
object DuressCodePreference {
    private const val FILE = "dortanor_duress_code"
    private const val KEY = "code"
    const val MIN_LENGTH = 4

    private var prefs: SharedPreferences? = null

    private val _isSet = MutableStateFlow(false)
    val isSet: StateFlow<Boolean> = _isSet.asStateFlow()

    fun init(context: Context) {
        val app = context.applicationContext
        val masterKey = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            app,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        _isSet.value = prefs?.getString(KEY, null)?.isNotBlank() == true
    }

    fun set(code: String?) {
        val p = prefs ?: return
        val trimmed = code?.trim().orEmpty()
        p.edit().apply {
            // Codes are trimmed and must be at least MIN_LENGTH long; null or shorter input
            // removes the stored code. For example, " 123 " trims to "123", which has length 3, so
            // the code is cleared.
            if (trimmed.length >= MIN_LENGTH) putString(KEY, trimmed) else remove(KEY)
            apply()
        }
        _isSet.value = trimmed.length >= MIN_LENGTH
    }

    fun matches(candidate: String): Boolean {
        val stored = prefs?.getString(KEY, null) ?: return false
        if (candidate.length != stored.length) return false
        // Each mismatch is OR-ed into diff across every character instead of returning at the
        // first difference.
        var diff = 0
        for (i in stored.indices) {
            diff = diff or (stored[i].code xor candidate[i].code)
        }
        return diff == 0
    }
}
