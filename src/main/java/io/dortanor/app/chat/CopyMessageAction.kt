package io.dortanor.app.chat

import android.content.Context

import io.dortanor.app.net.MessageDTO

/** The copy callback for one message — closes over the context, view-model and message. */
internal class CopyMessageAction(
    private val context: Context,
    private val vm: ConversationViewModel,
    private val msg: MessageDTO,
) : () -> Unit {
    override fun invoke() {
        // vm.decoder is read on each call rather than at construction.
        copySingleMessage(context, vm.decoder, msg)
    }
}
