package io.dortanor.app.chat

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import io.dortanor.app.net.ConversationDTO

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the new-conversation flow: look up a user, show them as a found
 * candidate, optionally add them to a "to add" list, then create a conversation.
 */
class NewConversationViewModel(app: Application) : AndroidViewModel(app) {
    private val users = UserRepository()
    private val convs = ConversationRepository()

    sealed interface Match {
        data object Idle : Match
        data object Searching : Match
        data class Found(val userId: String, val displayName: String) : Match
        data object NotFound : Match
        data class Error(val msg: String) : Match
    }

    data class Selected(val userId: String, val displayName: String)

    private val _match = MutableStateFlow<Match>(Match.Idle)
    val match = _match.asStateFlow()

    private val _creating = MutableStateFlow(false)
    val creating = _creating.asStateFlow()

    /** Users queued up to be added to the conversation (excludes the one currently being viewed). */
    private val _selected = MutableStateFlow<List<Selected>>(emptyList())
    val selected = _selected.asStateFlow()

    /** The running lookup: a newer lookup or a picked user cancels it, so its answer is dropped. */
    private var lookupJob: Job? = null

    /** Looks up a single user (just shows them — does NOT auto-add). */
    fun lookup(method: LookupMethod, key: String) {
        /**
         * Set before launching, so the UI shows Searching at once.
         */
        _match.value = Match.Searching
        lookupJob?.cancel()
        lookupJob = viewModelScope.launch {
            _match.value = runCatching { users.lookup(method, key) }
                .fold(
                    onSuccess = {
                        // Report an already-selected user instead of offering them again.
                        if (_selected.value.any { sel -> sel.userId == it.userId }) {
                            // An Error rather than Found, so addCurrentMatch and createDirect
                            // ignore this user.
                            Match.Error("${it.displayName} is already selected")
                        } else {
                            Match.Found(it.userId, it.displayName)
                        }
                    },
                    onFailure = {
                        if (it is CancellationException) throw it
                        val msg = it.message.orEmpty()
                        if (msg.contains("404") || msg.contains("HTTP 404")) Match.NotFound
                        else Match.Error(msg.ifBlank { "lookup failed" })
                    },
                )
        }
    }

    /** Sets the found user directly, without a lookup. */
    fun pickUser(userId: String, displayName: String) {
        lookupJob?.cancel()
        _match.value = Match.Found(userId, displayName)
    }

    /** Forgets the found user, as after a QR code that names nobody. */
    fun clearMatch() { _match.value = Match.Idle }

    /** Add the currently-found user to the selection list and reset to Idle for the next lookup. */
    fun addCurrentMatch() {
        // Only a Found match can be added; in any other state nothing changes.
        val f = _match.value as? Match.Found ?: return
        // A user picked directly may be selected already; they are queued once.
        if (_selected.value.none { it.userId == f.userId }) _selected.value = _selected.value + Selected(f.userId, f.displayName)
        _match.value = Match.Idle
    }

    /**
     * Create a "direct" conversation with just the currently-found user.
     * The title is the user's displayName.
     */
    fun createDirect(onSuccess: (ConversationDTO) -> Unit) {
        // The match is read before launching, so later lookups don't change who this request
        // targets.
        val f = _match.value as? Match.Found ?: return
        viewModelScope.launch {
            _creating.value = true
            runCatching { convs.create(f.displayName, listOf(f.userId), "direct") }
                .onSuccess {
                    _creating.value = false
                    onSuccess(it)
                }
                .onFailure {
                    _creating.value = false
                    _match.value = Match.Error(it.message ?: "create failed")
                }
        }
    }

    /** Remove a previously-selected user from the queue. */
    fun removeSelected(userId: String) {
        // An id not in the list leaves the selection as it was.
        _selected.value = _selected.value.filterNot { it.userId == userId }
    }

    /** Create the conversation with the selected users plus the current match, if not already selected. */
    fun create(displayName: String, onSuccess: (ConversationDTO) -> Unit) {
        // Take the found user only if not already selected, so no member id is sent twice.
        val pending = (_match.value as? Match.Found)?.let { f ->
            if (_selected.value.any { it.userId == f.userId }) emptyList() else listOf(Selected(f.userId, f.displayName))
        }.orEmpty()
        val all = _selected.value + pending
        // With nothing selected and no found user, return before the creating flag is set.
        if (all.isEmpty()) return
        // The count includes the creator.
        val defaultTitle = if (all.size == 1) all.first().displayName else "Group (${all.size + 1})"
        viewModelScope.launch {
            _creating.value = true
            // A blank name, including whitespace only, falls back to the default title.
            val title = displayName.ifBlank { defaultTitle }
            val memberIds = all.map { it.userId }
            runCatching { convs.create(title, memberIds) }
                .onSuccess {
                    _creating.value = false
                    onSuccess(it)
                }
                .onFailure {
                    _creating.value = false
                    // Failure replaces the found user with an Error, so a retry leaves them out
                    // until they are found again.
                    _match.value = Match.Error(it.message ?: "create failed")
                }
        }
    }
}
