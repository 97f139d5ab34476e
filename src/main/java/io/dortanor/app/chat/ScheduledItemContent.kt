package io.dortanor.app.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.dortanor.app.net.ScheduledMessageDTO

/** Row content for one pending scheduled message, with a cancel action bound to it. */
internal class ScheduledItemContent(
    private val items: List<ScheduledMessageDTO>,
    private val vm: ConversationViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Keying remember on vm and s keeps the same cancel callback across recompositions until
        // either changes.
        ScheduledMessageRow(s, vm.decoder, remember(vm, s) { CancelScheduledAction(vm, s) })
    }
}
