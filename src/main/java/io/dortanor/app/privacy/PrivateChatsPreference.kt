/*
 * Tracks which conversation ids are private and whether the private section is hidden, and
 * combines the user's hidden flag with DuressModeState.active into effectivePrivateHidden. The id
 * set is saved to disk; the hidden flag is not, and each init resets it from HideModePreference.
 * init must run before effectivePrivateHidden is read, because its lateinit backing field throws
 * until then.
 */
package io.dortanor.app.privacy

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Conversation ids marked private and the hidden state of the private section. */
object PrivateChatsPreference {
    private const val FILE = "dortanor_private_chats"
    private const val KEY_IDS = "ids"

    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids.asStateFlow()

    private val _privateHidden = MutableStateFlow(true)
    val privateHidden: StateFlow<Boolean> = _privateHidden.asStateFlow()

    private lateinit var _effectivePrivateHidden: StateFlow<Boolean>

    /**
     * True when private chats stay hidden: either hidden by the user or duress
     * mode is active.
     */
    val effectivePrivateHidden: StateFlow<Boolean> get() = _effectivePrivateHidden

    fun init(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        _ids.value = prefs.getStringSet(KEY_IDS, emptySet())?.toSet() ?: emptySet()
        initVisibility()
        val scope = CoroutineScope(Dispatchers.Default)
        // Starts eagerly on a Default-dispatcher scope with an initial value computed directly, so
        // readers get the correct state before the first emission. For example, OnlyAfterDuress
        // gives false, and activating duress then turns it true.
        _effectivePrivateHidden =
            combine(_privateHidden, DuressModeState.active) { hiddenFlag, duressOn ->
                hiddenFlag || duressOn
            }.stateIn(
                scope,
                SharingStarted.Eagerly,
                _privateHidden.value || DuressModeState.active.value,
            )
    }

    private fun initVisibility() {
        // AlwaysHidden starts hidden; OnlyAfterDuress starts visible and relies on duress mode to
        // hide the chats.
        _privateHidden.value = when (HideModePreference.mode.value) {
            HideMode.AlwaysHidden -> true
            HideMode.OnlyAfterDuress -> false
        }
    }

    fun isPrivate(conversationId: String): Boolean =
        conversationId in _ids.value

    fun setPrivate(context: Context, conversationId: String, enabled: Boolean) {
        // Works on a copy so the flow receives a new set. Adding an id that is already present, or
        // removing one that is absent, leaves the contents unchanged.
        val next = _ids.value.toMutableSet()
        if (enabled) next.add(conversationId) else next.remove(conversationId)
        _ids.value = next
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_IDS, next)
            .apply()
    }

    /**
     * Changes only the in-memory flag, which is not saved and is reset by the next init.
     */
    fun toggleHidden() {
        _privateHidden.value = !_privateHidden.value
    }

    fun setHidden(hidden: Boolean) {
        _privateHidden.value = hidden
    }
}
