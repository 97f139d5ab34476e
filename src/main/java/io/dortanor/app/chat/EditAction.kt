package io.dortanor.app.chat

import io.dortanor.app.net.MessageDTO

/** The edit callback for one message. */
internal class EditAction(
    private val vm: ConversationViewModel,
    private val msg: MessageDTO,
) : () -> Unit {
    override fun invoke() {
        // The message is fixed at construction, so each call starts editing it.
        vm.startEdit(msg)
    }
}
