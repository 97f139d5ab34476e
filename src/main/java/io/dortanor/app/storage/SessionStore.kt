/*
 * Holds the signed-in session as one in-memory value backed by encrypted shared preferences and
 * shared through the process-wide instance that get returns. The constructor reads the stored
 * fields once into a MutableStateFlow. After that, load returns the flow's value, save writes
 * every field and then publishes the new session, and clear wipes the file and publishes null.
 * Observers of sessionFlow see each save or clear at once, while apply finishes the disk write in
 * the background.
 */
package io.dortanor.app.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The signed-in session, persisted encrypted and kept in memory: load() is read on every request
 * and during composition, so it never touches the disk after the store is built.
 */
class SessionStore private constructor(context: Context) {

    data class Session(
        val userId: String,
        val deviceId: String?,
        val role: String,
        val accessToken: String,
        val accessExpiresAtEpochMs: Long,
        val refreshToken: String,
        val refreshExpiresAtEpochMs: Long,
    )

    /**
     * Preference keys are encrypted with AES256-SIV and values with AES256-GCM, under a MasterKey
     * that uses the AES256_GCM key scheme.
     */
    private val prefs: SharedPreferences = run {
        val mk = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context.applicationContext,
            FILE,
            mk,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * This must stay below prefs: property initializers run in declaration order, and read() needs
     * prefs to be built already.
     */
    private val _sessionFlow = MutableStateFlow(read())
    val sessionFlow: StateFlow<Session?> = _sessionFlow.asStateFlow()

    fun load(): Session? = _sessionFlow.value

    fun save(s: Session) {
        // apply() queues the disk write and returns at once, so the flow update below is what
        // load() reports straight away.
        prefs.edit()
            .putString(K_USER, s.userId)
            .putString(K_DEVICE, s.deviceId)
            .putString(K_ROLE, s.role)
            .putString(K_ACCESS, s.accessToken)
            .putLong(K_ACCESS_EXP, s.accessExpiresAtEpochMs)
            .putString(K_REFRESH, s.refreshToken)
            .putLong(K_REFRESH_EXP, s.refreshExpiresAtEpochMs)
            .apply()
        _sessionFlow.value = s
    }

    fun clear() {
        prefs.edit().clear().apply()
        _sessionFlow.value = null
    }

    // A record missing any required field reads as no session.
    private fun read(): Session? {
        val userId = prefs.getString(K_USER, null) ?: return null
        val access = prefs.getString(K_ACCESS, null) ?: return null
        val refresh = prefs.getString(K_REFRESH, null) ?: return null
        // A missing role becomes an empty string, a missing expiry becomes 0, and a missing
        // deviceId stays null.
        return Session(
            userId = userId,
            deviceId = prefs.getString(K_DEVICE, null),
            role = prefs.getString(K_ROLE, null) ?: "",
            accessToken = access,
            accessExpiresAtEpochMs = prefs.getLong(K_ACCESS_EXP, 0L),
            refreshToken = refresh,
            refreshExpiresAtEpochMs = prefs.getLong(K_REFRESH_EXP, 0L),
        )
    }

    companion object {
        private const val FILE = "dortanor_session"
        private const val K_USER = "user_id"
        private const val K_DEVICE = "device_id"
        private const val K_ROLE = "role"
        private const val K_ACCESS = "access_token"
        private const val K_ACCESS_EXP = "access_expires_at_ms"
        private const val K_REFRESH = "refresh_token"
        private const val K_REFRESH_EXP = "refresh_expires_at_ms"

        @Volatile private var instance: SessionStore? = null

        fun get(context: Context): SessionStore {
            // Double-checked locking: the volatile read skips the lock once the store exists. The
            // second check inside synchronized stops two first callers from building two stores.
            return instance ?: synchronized(this) {
                instance ?: SessionStore(context.applicationContext).also { instance = it }
            }
        }
    }
}
