package io.dortanor.app.chat

import io.dortanor.app.net.MessageDTO

/** The reaction-toggle callback for one message — the emoji is passed at call time. */
internal class ToggleReactionAction(
    private val vm: ConversationViewModel,
    private val msg: MessageDTO,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // One instance serves every emoji, because the emoji arrives with each call.
        vm.toggleReaction(msg, emoji)
    }
}
