/*
 * Passes the item's channel id, after a cast to Item.Chan, to onOpenChan.
 */
package io.dortanor.app.chat

class ReadyBodyOpenChanAction(
    private val onOpenChan: (String) -> Unit,
    private val item: ConversationsListViewModel.Item,
) : () -> Unit {
    override fun invoke() {
        onOpenChan((item as ConversationsListViewModel.Item.Chan).id)
    }
}
