/*
 * Invoking it asks the view model to delete the captured message by its id.
 */
package io.dortanor.app.chat

import io.dortanor.app.net.MessageDTO

internal class DeleteMessageAction(
    private val vm: ConversationViewModel,
    private val msg: MessageDTO,
) : () -> Unit {
    override fun invoke() {
        vm.deleteMessage(msg.id)
    }
}
