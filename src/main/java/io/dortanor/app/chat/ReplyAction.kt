package io.dortanor.app.chat

import io.dortanor.app.net.MessageDTO

/** The reply callback for one message. */
internal class ReplyAction(
    private val vm: ConversationViewModel,
    private val msg: MessageDTO,
) : () -> Unit {
    override fun invoke() {
        // The message is fixed at construction, so each call starts a reply to it.
        vm.startReply(msg)
    }
}
