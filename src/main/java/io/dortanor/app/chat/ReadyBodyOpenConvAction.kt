/*
 * Passes the item's conversation id, after a cast to Item.Conv, to onOpenConv.
 */
package io.dortanor.app.chat

class ReadyBodyOpenConvAction(
    private val onOpenConv: (String) -> Unit,
    private val item: ConversationsListViewModel.Item,
) : () -> Unit {
    override fun invoke() {
        onOpenConv((item as ConversationsListViewModel.Item.Conv).id)
    }
}
