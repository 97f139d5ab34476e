/*
 * Backs a channel detail screen with a single StateFlow of immutable State snapshots. bind() sets
 * the channel id, loads everything through refresh(), and starts a realtime collector that reloads
 * on new posts or epoch bumps for that channel. The action methods (posting, key publishing,
 * subscribing, author changes, archiving) all follow the same pattern: call the repository on
 * Dispatchers.IO, then refresh on success or write the message into State.error on failure. Paging
 * prepends older posts to the current list until a short page marks history exhausted.
 */
package io.dortanor.app.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.dortanor.app.net.ChannelAuthorDTO
import io.dortanor.app.net.ChannelDTO
import io.dortanor.app.net.RealtimeClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-channel detail VM — channel meta + author panel + posts feed +
 * gated compose. Posting / publishing key failures bubble up as
 * [State.error].
 *
 * Live mode: collects [RealtimeClient.events] and refreshes when a
 * post or an epoch bump for this channel arrives.
 */
class ChannelDetailViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = ChannelRepository(app)

    /**
     * Every update replaces the whole snapshot, either with copy() or with a fresh State, so
     * collectors always see consistent fields.
     */
    data class State(
        val loading: Boolean = false,
        val channel: ChannelDTO? = null,
        val authors: List<ChannelAuthorDTO> = emptyList(),
        val posts: List<ChannelRepository.DecodedPost> = emptyList(),
        val isAuthor: Boolean = false,
        val isSubscribed: Boolean = false,
        val needsFirstKey: Boolean = false,
        val posting: Boolean = false,
        val loadingOlder: Boolean = false,
        val olderExhausted: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * An empty id means not yet bound; refresh, loadOlderPosts and archive return early while it
     * is blank.
     */
    private var channelId: String = ""
    /**
     * Kept so that rebinding to another channel cancels the old collector and only one listens at
     * a time.
     */
    private var realtimeJob: Job? = null
    /**
     * Used both as the older-page request size and as the threshold for deciding whether history
     * is exhausted.
     */
    private val pageSize = 50

    /** Idempotent: re-running with the same id is a no-op. */
    fun bind(channelId: String, mySelfUserId: String?) {
        // Because of this guard, a second call with the same id but a different mySelfUserId keeps
        // the old user id captured in the collector.
        if (this.channelId == channelId) return
        this.channelId = channelId
        refresh(mySelfUserId)
        realtimeJob?.cancel()
        realtimeJob = viewModelScope.launch {
            // Filters on the channelId parameter captured here, not on the field, so each
            // collector only reacts to the channel it was started for.
            RealtimeClient.events.collect { e ->
                when (e) {
                    is RealtimeClient.Event.ChannelPost ->
                        if (e.payload.channelId == channelId) refresh(mySelfUserId)
                    is RealtimeClient.Event.ChannelEpochBumped ->
                        if (e.payload.channelId == channelId) refresh(mySelfUserId)
                    else -> Unit
                }
            }
        }
    }

    fun refresh(mySelfUserId: String?) {
        // Each call launches its own coroutine, so overlapping refreshes finish independently and
        // the last one to finish sets the state.
        if (channelId.isBlank()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val snap = withContext(Dispatchers.IO) {
                    // Only a failure here reaches the catch; a failure in any of the three calls
                    // below just yields an empty list.
                    val ch = repo.get(channelId)
                    val authors = runCatching { repo.listAuthors(channelId) }.getOrDefault(emptyList())
                    val posts = runCatching { repo.listPosts(channelId) }.getOrDefault(emptyList())
                    val mine = runCatching { repo.list() }.getOrDefault(emptyList())
                    DetailSnap(ch, authors, posts, mine)
                }
                val me = snap.authors.firstOrNull { a -> a.userId == mySelfUserId }
                // A null user id never counts as an author, even if an author entry happens to
                // match it.
                val isAuthor = me != null && mySelfUserId != null
                // Authors count as subscribed even when the channel is
                // missing from their own channel list.
                val amSubscribed = snap.mine.any { c -> c.id == channelId } || isAuthor
                // True only for an author of an "org" channel whose currentSenderKeyId is null or
                // blank.
                val needsFirstKey = isAuthor &&
                    snap.channel.kind == "org" &&
                    snap.channel.currentSenderKeyId.isNullOrBlank()
                // A fresh State drops any older pages loaded earlier and resets posting and
                // loadingOlder; with 50 posts olderExhausted stays false, with 37 it becomes true.
                _state.value = State(
                    loading = false,
                    channel = snap.channel,
                    authors = snap.authors,
                    posts = snap.posts,
                    isAuthor = isAuthor,
                    isSubscribed = amSubscribed,
                    needsFirstKey = needsFirstKey,
                    olderExhausted = snap.posts.size < pageSize,
                )
            } catch (e: Throwable) {
                _state.value = _state.value.copy(loading = false, error = e.message)
            }
        }
    }

    /**
     * Page older history above the current window via
     * repo.listPostsBefore. No-op if there are no posts yet, a page is
     * already loading, or a prior page came up short.
     */
    fun loadOlderPosts() {
        if (channelId.isBlank() || _state.value.loadingOlder || _state.value.olderExhausted) return
        // Posts are kept oldest first, so the first post's sentAt is the cursor for the page
        // before it.
        val oldest = _state.value.posts.firstOrNull() ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(loadingOlder = true)
            try {
                val older = withContext(Dispatchers.IO) {
                    repo.listPostsBefore(channelId, oldest.msg.sentAt, pageSize)
                }
                // An empty page or a short one, such as 20 of 50, stops further paging.
                _state.value = if (older.isEmpty()) {
                    _state.value.copy(loadingOlder = false, olderExhausted = true)
                } else {
                    _state.value.copy(
                        posts = older + _state.value.posts,
                        loadingOlder = false,
                        olderExhausted = older.size < pageSize,
                    )
                }
            } catch (e: Throwable) {
                _state.value = _state.value.copy(
                    loadingOlder = false,
                    error = e.message ?: "couldn't load older",
                )
            }
        }
    }

    /**
     * Publishes the first sender key or rotates it; `reason` defaults
     * to "initial". Surfaces the error in [State.error] if any.
     */
    fun publishFirstKey(reason: String? = null, mySelfUserId: String?, then: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repo.publishFirstOrRotate(channelId, reason ?: "initial")
                }
                // refresh() only launches a coroutine, so then() runs before the refreshed state
                // arrives.
                refresh(mySelfUserId)
                then()
            } catch (e: Throwable) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    fun post(text: String, mySelfUserId: String?, onDone: () -> Unit = {}) {
        // The text is trimmed before it is sent; a blank message returns without touching state.
        if (text.isBlank()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(posting = true)
            try {
                withContext(Dispatchers.IO) { repo.post(channelId, text.trim()) }
                refresh(mySelfUserId)
                onDone()
            } catch (e: Throwable) {
                _state.value = _state.value.copy(error = e.message)
            } finally {
                // Runs after success, failure or cancellation, so the posting flag never stays
                // set.
                _state.value = _state.value.copy(posting = false)
            }
        }
    }

    fun subscribe(mySelfUserId: String? = null, then: () -> Unit = {}) {
        viewModelScope.launch {
            // A failed subscribe is shown as the error; the refresh and then() run only after success.
            runCatching { withContext(Dispatchers.IO) { repo.subscribe(channelId) } }
                .onFailure { _state.value = _state.value.copy(error = it.message); return@launch }
            refresh(mySelfUserId)
            then()
        }
    }

    /** Make the user found by [key] (an email, else a username) an author, then refresh. */
    fun addAuthor(key: String, mySelfUserId: String?) = changeAuthors(mySelfUserId) {
        // Any key containing '@' is looked up as an email; a failed lookup is caught by
        // changeAuthors and shown as the error.
        val method = if ('@' in key) LookupMethod.Email else LookupMethod.Username
        repo.addAuthor(channelId, UserRepository().lookup(method, key).userId)
    }

    fun removeAuthor(userId: String, mySelfUserId: String?) = changeAuthors(mySelfUserId) {
        repo.removeAuthor(channelId, userId)
    }

    /**
     * Shared runner for author changes: runs the change on IO, then refreshes on success or
     * records the error on failure.
     */
    private fun changeAuthors(mySelfUserId: String?, change: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { change() }
                refresh(mySelfUserId)
            } catch (e: Throwable) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    /** Delete the channel, then call [then]. */
    fun archive(then: () -> Unit = {}) {
        if (channelId.isBlank()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                // No refresh follows because the channel is gone; then() runs only after the
                // archive call succeeds.
                withContext(Dispatchers.IO) { repo.archive(channelId) }
                _state.value = _state.value.copy(loading = false)
                then()
            } catch (e: Throwable) {
                // Falls back to a fixed message when the exception has none, so error is never
                // left null on failure.
                _state.value = _state.value.copy(loading = false, error = e.message ?: "delete failed")
            }
        }
    }
}
