/*
 * Suspending action, run with a coroutine scope, that saves its one bound attachment through
 * saveSingleAttachment with the bound context.
 */
package io.dortanor.app.chat

import android.content.Context
import io.dortanor.app.net.AttachmentSummaryDTO
import kotlinx.coroutines.CoroutineScope

internal class SaveAttachmentAction(
    private val localContext: Context,
    private val att: AttachmentSummaryDTO,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        saveSingleAttachment(localContext, att)
    }
}
