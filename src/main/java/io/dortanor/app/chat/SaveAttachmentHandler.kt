/*
 * Invoking it launches saveSingleAttachment for one attachment in a coroutine on the given scope
 * and returns before the save finishes.
 */
package io.dortanor.app.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveAttachmentHandler(
    private val scope: CoroutineScope,
    private val localContext: Context,
) : (io.dortanor.app.net.AttachmentSummaryDTO) -> Unit {
    override fun invoke(att: io.dortanor.app.net.AttachmentSummaryDTO) {
        scope.launch { saveSingleAttachment(localContext, att) }
    }
}
