/*
 * Adapts the view model's leaveConversation into a plain function taking a conversation id.
 */
package io.dortanor.app.chat

// Ссылка на метод vm::leaveConversation.
internal class LeaveConversationRef(
    private val receiver: ConversationsListViewModel,
) : (String) -> Unit {
    override fun invoke(conversationId: String) {
        receiver.leaveConversation(conversationId)
    }
}
