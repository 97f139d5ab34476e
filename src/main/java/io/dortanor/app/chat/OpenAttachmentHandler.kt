/*
 * Invoking it starts openFileAttachment in a coroutine on the given scope and returns at once, so
 * the caller never waits for the open.
 */
package io.dortanor.app.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenAttachmentHandler(
    private val scope: CoroutineScope,
    private val localContext: Context,
) : (io.dortanor.app.net.AttachmentSummaryDTO) -> Unit {
    override fun invoke(att: io.dortanor.app.net.AttachmentSummaryDTO) {
        scope.launch { openFileAttachment(localContext, att) }
    }
}
