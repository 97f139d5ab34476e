package io.dortanor.app.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.dortanor.app.net.ChannelDTO
import io.dortanor.app.net.CreateChannelRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the CreateChannel sheet. submit() is the only public action:
 * it asks the repository to create the channel, then (for org channels)
 * publishes a first epoch.
 *
 * State collapses two things: in-flight flag (for spinner / disabled
 * button) and final outcome (success channelId or error message).
 * The POST runs first, then the publish only after we have a channelId.
 */
class CreateChannelViewModel(app: Application) : AndroidViewModel(app) {

  private val repo = ChannelRepository(app)

  /** An org channel created by an earlier submit whose first epoch could not be published. */
  private var unpublished: ChannelDTO? = null

  data class State(
    val submitting: Boolean = false,
    val createdId: String? = null,
    val error: String? = null,
  )

  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state.asStateFlow()

  /**
   * Convenience: create + (for org) publish the initial epoch.
   */
  fun submit(
    kind: String,
    displayName: String,
    description: String,
    subscriberVisibility: String,
  ) {
    viewModelScope.launch {
      // A fresh State clears createdId and error left over from an earlier submit.
      _state.value = State(submitting = true)
      try {
        val ch = unpublished?.takeIf { it.kind == kind } ?: withContext(Dispatchers.IO) {
          // A description that is blank after trimming is sent as null, not "".
          val desc = description.trim().ifEmpty { null }
          repo.create(
            CreateChannelRequest(
              kind = kind,
              displayName = displayName.trim(),
              description = desc,
              subscriberVisibility = subscriberVisibility,
            ),
          )
        }
        // If publishing fails, the channel already exists: State shows only the error, and the next
        // submit publishes for that channel instead of creating another.
        if (kind == "org") {
          unpublished = ch
          // Org channels get their first epoch published right after creation.
          withContext(Dispatchers.IO) {
            repo.publishFirstOrRotate(ch.id, "initial")
          }
          unpublished = null
        }
        _state.value = State(submitting = false, createdId = ch.id)
      } catch (e: Throwable) {
        // e.message may be null, leaving both createdId and error null after submitting ends.
        _state.value = State(submitting = false, error = e.message)
      }
    }
  }
}
