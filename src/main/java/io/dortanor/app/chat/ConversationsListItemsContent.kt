/*
 * Draws one row of a lazy list by position, choosing a conversation row or a channel row from the
 * entry's type. Each call reads the entry at the index, looks up its preview, pin and unread data
 * by id, and wires the click callbacks. A long press only stores the entry in the shared
 * actionTarget state.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ConversationsListItemsContent(
    val items: List<ConversationsListViewModel.Item>,
    val previews: Map<String, ConversationsListViewModel.LastMessagePreview?>,
    val pinnedIds: Set<String>,
    val unreadCounts: Map<String, Int>,
    val onOpenConv: (String) -> Unit,
    val onOpenChan: (String) -> Unit,
    val actionTarget: MutableState<ConversationsListViewModel.Item?>
) {

    // Row for one list entry: a conversation or a channel.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]

        when (item) {
            is ConversationsListViewModel.Item.Conv -> {
                val dto = item.dto
                val preview = previews[item.id]
                val isPinned = item.id in pinnedIds
                // An id missing from unreadCounts shows 0 unread.
                val unread = unreadCounts[item.id] ?: 0

                ConversationRow(
                    conv = dto,
                    preview = preview,
                    isPinned = isPinned,
                    unreadCount = unread,
                    onOpen = remember(onOpenConv, item) { { onOpenConv(item.id) } },
                    onLongClick = remember(item) {
                        { actionTarget.value = item }
                    }
                )
            }

            is ConversationsListViewModel.Item.Chan -> {
                val dto = item.dto

                // Channel rows take no preview, pin or unread data.
                ChannelInboxRow(
                    conv = dto,
                    onOpen = remember(onOpenChan, item) { { onOpenChan(item.id) } }
                )
            }
        }
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        content(scope, index)
    }

}
