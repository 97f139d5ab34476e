/*
 * Adapts the view model's refresh into a no-argument function, refreshing on every call.
 */
package io.dortanor.app.chat

// Ссылка на метод vm::refresh.
private class RefreshConversationsFirst(
    private val receiver: ConversationsListViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
