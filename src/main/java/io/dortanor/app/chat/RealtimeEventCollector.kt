package io.dortanor.app.chat

internal class RealtimeEventCollector(
    private val conversationId: String,
    private val vm: ConversationViewModel,
) : kotlinx.coroutines.flow.FlowCollector<io.dortanor.app.net.RealtimeClient.Event> {
    override suspend fun emit(event: io.dortanor.app.net.RealtimeClient.Event) {
        // incoming typing event dal peer.
        if (event is io.dortanor.app.net.RealtimeClient.Event.Typing &&
            event.conversationId == conversationId &&
            event.userId != null
        ) {
            // Typing events for other conversations, or without a userId, are dropped.
            vm.onTypingReceived(event.userId)
        }
        // An inbox update for this conversation reloads what the screen shows; all other events are ignored.
        if (event is io.dortanor.app.net.RealtimeClient.Event.InboxUpdated &&
            event.conversationId == conversationId
        ) vm.reload()
    }
}
