package io.dortanor.app.chat

import io.dortanor.app.net.ScheduledMessageDTO

/** The cancel callback for one pending send — cancels that scheduled message. */
internal class CancelScheduledAction(
    private val vm: ConversationViewModel,
    private val s: ScheduledMessageDTO,
) : () -> Unit {
    override fun invoke() {
        // Only the id is needed to cancel the scheduled message.
        vm.cancelScheduled(s.id)
    }
}
