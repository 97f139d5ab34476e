/*
 * Suspends until saveManyAttachments finishes with the given context and selected messages.
 */
package io.dortanor.app.chat

import android.content.Context
import io.dortanor.app.net.MessageDTO

internal suspend fun saveSelectedAttachments(
    localContext: Context,
    selectedMsgs: List<MessageDTO>,
) {
    saveManyAttachments(localContext, selectedMsgs)
}
