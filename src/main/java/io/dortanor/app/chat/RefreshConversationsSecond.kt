/*
 * A no-argument adapter that forwards each invocation to the view model's refresh.
 */
package io.dortanor.app.chat

// Ссылка на метод vm::refresh.
private class RefreshConversationsSecond(
    private val receiver: ConversationsListViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
