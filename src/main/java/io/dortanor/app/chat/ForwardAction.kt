package io.dortanor.app.chat

import androidx.compose.runtime.MutableState

import io.dortanor.app.net.MessageDTO

/** The forward callback for one message — makes that message the forward target. */
internal class ForwardAction(
    private val msg: MessageDTO,
    private val forwardTarget: MutableState<MessageDTO?>,
) : () -> Unit {
    override fun invoke() {
        // Writing the state updates its readers, and a later call replaces any earlier target.
        forwardTarget.value = msg
    }
}
