/*
 * Compose effect cleanup that marks the bound conversation closed in UnreadTracker when disposed.
 */
package io.dortanor.app.chat

import androidx.compose.runtime.DisposableEffectResult
import io.dortanor.app.push.UnreadTracker

class ConversationClosedDisposable(
    private val conversationId: String,
) : DisposableEffectResult {
    override fun dispose() {
        UnreadTracker.markClosed(conversationId)
    }
}
