package io.dortanor.app.chat

import io.dortanor.app.net.ConversationDTO

/**
 * Click handler for a conversation hit; navigates to the conversation.
 */
internal class OpenConversationAction(
    private val onOpenConversation: (String) -> Unit,
    private val c: ConversationDTO,
) : () -> Unit {
    /**
     * Only the conversation id is forwarded; no other field of c is read.
     */
    override fun invoke() = onOpenConversation(c.id)
}
