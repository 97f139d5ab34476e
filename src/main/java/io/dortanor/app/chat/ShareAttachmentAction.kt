/*
 * Suspending action, run with a coroutine scope, that shares its one bound attachment through
 * shareSingleAttachment with the bound context.
 */
package io.dortanor.app.chat

import android.content.Context
import io.dortanor.app.net.AttachmentSummaryDTO
import kotlinx.coroutines.CoroutineScope

internal class ShareAttachmentAction(
    private val localContext: Context,
    private val att: AttachmentSummaryDTO,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        shareSingleAttachment(localContext, att)
    }
}
