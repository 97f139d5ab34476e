/*
 * Holds whether duress mode is on, the chosen cooldown and the session's expiry time, mirrors each
 * in a StateFlow, and saves them to an encrypted preferences file. Until init runs, every method
 * changes only the in-memory flows. activate sets an expiry from the cooldown, isExpiredNow
 * compares it with the clock, and refreshIfExpired or clear turn the mode off. Nothing here checks
 * expiry on its own, so callers must call refreshIfExpired.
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
 * Duress mode state, persisted encrypted. When [active] is true, private chats are
 * hidden. Cleared when the duress cooldown expires (if any) or via [clear].
 */
object DuressModeState {
    private const val FILE = "dortanor_duress_mode"
    private const val KEY_COOLDOWN = "cooldown"
    private const val KEY_EXPIRES_AT = "expires_at"
    private const val KEY_ACTIVE = "active"

    private var prefs: SharedPreferences? = null

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    private val _cooldown = MutableStateFlow(DuressCooldown.H4)
    val cooldown: StateFlow<DuressCooldown> = _cooldown.asStateFlow()

    /** Epoch millis when the current duress session expires; 0 = none or indefinite. */
    private val _expiresAt = MutableStateFlow(0L)
    val expiresAt: StateFlow<Long> = _expiresAt.asStateFlow()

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
        // A missing or unrecognised stored name falls back to H4 instead of throwing.
        _cooldown.value = runCatching {
            DuressCooldown.valueOf(prefs!!.getString(KEY_COOLDOWN, null) ?: DuressCooldown.H4.name)
        }.getOrDefault(DuressCooldown.H4)
        _expiresAt.value = prefs!!.getLong(KEY_EXPIRES_AT, 0L)
        // Expiry must be loaded first because isExpiredNow reads _expiresAt. A stored session
        // whose time has passed starts inactive and is saved as cleared below.
        _active.value = prefs!!.getBoolean(KEY_ACTIVE, false) && !isExpiredNow()
        if (prefs!!.getBoolean(KEY_ACTIVE, false) && !_active.value) {
            persistActive(false, 0L)
        }
    }

    fun setCooldown(c: DuressCooldown) {
        _cooldown.value = c
        prefs?.edit()?.putString(KEY_COOLDOWN, c.name)?.apply()
    }

    /**
     * Activate duress mode with the currently selected cooldown.
     */
    fun activate() {
        // Calling this while already active keeps the original expiry instead of extending it.
        if (_active.value) return
        val cd = _cooldown.value
        // H4 gives now + 4 × 3,600,000 = now + 14,400,000 ms. UntilCleared stores 0, which
        // isExpiredNow treats as never expiring.
        val expiresAt = if (cd.isIndefinite) 0L else System.currentTimeMillis() + cd.hours * 3_600_000L
        _active.value = true
        _expiresAt.value = expiresAt
        persistActive(true, expiresAt)
    }

    /** Clear duress mode and its persisted state. */
    fun clear() {
        _active.value = false
        _expiresAt.value = 0L
        persistActive(false, 0L)
    }

    /** Clears duress mode once its expiry time has passed. */
    fun refreshIfExpired() {
        if (_active.value && isExpiredNow()) {
            clear()
        }
    }

    private fun isExpiredNow(): Boolean {
        val exp = _expiresAt.value
        if (exp == 0L) return false
        return System.currentTimeMillis() >= exp
    }

    /**
     * Only the active flag and the expiry are written; the saved cooldown choice is left as it is.
     */
    private fun persistActive(active: Boolean, expiresAt: Long) {
        prefs?.edit()
            ?.putBoolean(KEY_ACTIVE, active)
            ?.putLong(KEY_EXPIRES_AT, expiresAt)
            ?.apply()
    }
}
