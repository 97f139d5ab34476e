package io.dortanor.app.push

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-class local notification flags, kept in SharedPreferences on the device. Persisted per kind
 * so the choice survives restarts; reading is a pure in-memory flow lookup.
 * Default = enabled for Message/Edit/Reaction, disabled for Delete/Read.
 */
object NotificationsPreference {

    private const val FILE = "dortanor_notifications"
    /**
     * The key comes from the lowercased enum name, e.g. Message gives "notify_message". Renaming a
     * constant leaves its stored flag unread.
     */
    private fun key(k: NotifyKind) = "notify_${k.name.lowercase()}"

    /* Default = enabled for Message/Edit/Reaction, disabled for Delete/Read. */
    private fun defaultFor(k: NotifyKind): Boolean = when (k) {
        NotifyKind.Delete, NotifyKind.Read -> false
        NotifyKind.Message, NotifyKind.Edit, NotifyKind.Reaction -> true
    }

    /**
     * These defaults are in place until init runs, so isEnabled answers even before the
     * preferences are loaded.
     */
    private val _flags =
        MutableStateFlow(NotifyKind.values().associateWith { defaultFor(it) })

    /** Whole flag map as a Compose-observable hot flow (Settings UI). */
    val flags: StateFlow<Map<NotifyKind, Boolean>> = _flags.asStateFlow()

    /**
     * Hydrate from SharedPreferences.
     */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Missing keys fall back to defaultFor, so a kind with no stored flag gets its default.
        _flags.value = NotifyKind.values().associateWith { k -> p.getBoolean(key(k), defaultFor(k)) }
    }

    /** Current state of one kind for the hot path (never blocks). */
    fun isEnabled(kind: NotifyKind): Boolean = _flags.value[kind] ?: defaultFor(kind)

    /**
     * Set one kind's flag, persisting + updating state.
     */
    fun set(context: Context, kind: NotifyKind, enabled: Boolean) {
        // A new map replaces the old one so the StateFlow emits. Memory is updated first, and the
        // disk write via apply() is asynchronous.
        _flags.value = _flags.value.toMutableMap().apply { this[kind] = enabled }
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(key(kind), enabled).apply()
    }

    // ---- Background sync switch, stored in the same preferences file. ----

    private const val BACKGROUND_SYNC_KEY = "background_sync_enabled"

    private val _backgroundSync = MutableStateFlow(false)

    /** Observable flow for the settings switch. */
    val backgroundSync: StateFlow<Boolean> = _backgroundSync.asStateFlow()

    /** Hydrate background sync from SharedPreferences. */
    fun initBackgroundSync(context: Context) {
        val p = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Background sync stays off unless true was stored earlier.
        _backgroundSync.value = p.getBoolean(BACKGROUND_SYNC_KEY, false)
    }

    /** Current background-sync state (hot, non-blocking). */
    fun isBackgroundSyncEnabled(): Boolean = _backgroundSync.value

    /** Set background sync and persist it. */
    fun setBackgroundSync(context: Context, enabled: Boolean) {
        _backgroundSync.value = enabled
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(BACKGROUND_SYNC_KEY, enabled).apply()
    }
}
