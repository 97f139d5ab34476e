/*
 * Adds or removes one emoji reaction on a message; on success it reloads history, and on failure
 * it sets the error state.
 */
package io.dortanor.app.chat

import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.MessageDTO

internal suspend fun ConversationViewModel.toggleReaction(
  already: Boolean,
  conv: ConversationDTO,
  msg: MessageDTO,
  emoji: String,
) {
  runCatching {
    // If already is true, the reaction exists, so it is removed.
    if (already) msgs.removeReaction(conv.id, msg.id, emoji)
    else msgs.addReaction(conv.id, msg.id, emoji)
  }.onSuccess { refreshHistory() }
    .onFailure { _error.value = it.message ?: "reaction failed" }
}
