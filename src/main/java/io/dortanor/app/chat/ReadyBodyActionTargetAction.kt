/*
 * Stores the item's conversation DTO in actionTarget when invoked. A Chan item makes the cast
 * throw ClassCastException.
 */
package io.dortanor.app.chat

import androidx.compose.runtime.MutableState
import io.dortanor.app.net.ConversationDTO

class ReadyBodyActionTargetAction(
    private val item: ConversationsListViewModel.Item,
    private val actionTarget: MutableState<ConversationDTO?>,
) : () -> Unit {
    override fun invoke() {
        actionTarget.value = (item as ConversationsListViewModel.Item.Conv).dto
    }
}
