package io.dortanor.app.chat

import io.dortanor.app.net.BlockRequest
import io.dortanor.app.net.NetworkModule

/**
 * Block [userId]. A failure is surfaced through `_error`, falling back
 * to "block failed" when the exception carries no message.
 */
internal suspend fun ConversationViewModel.blockUser(userId: String) {
    // Success changes no state here; only a failure writes `_error`, and nothing is rethrown.
    runCatching {
        NetworkModule.api.createBlock(BlockRequest(userId))
    }.onFailure { e ->
        _error.value = e.message ?: "block failed"
    }
}
