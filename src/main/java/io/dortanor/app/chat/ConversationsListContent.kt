/*
 * Renders the area under the conversations scaffold, choosing a progress indicator, an error view
 * with retry, or the ready list from the view model's list state. The class is built with state
 * holders and callbacks, then called like a composable with the scaffold's inner padding. Reading
 * each State's value inside that call lets Compose recompose when the value changes. In the ready
 * case, items are filtered by the hidden, private and type toggles, and pinned conversations move
 * to the front. The result goes to ReadyBody together with view-model actions held by remember.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Content of the conversations list scaffold: loading, error or the filtered list.
class ConversationsListContent(
    private val vm: ConversationsListViewModel,
    private val onOpenConversation: (String) -> Unit,
    private val onOpenChannel: (String) -> Unit,
    private val listState: State<ConversationsListViewModel.ListState>,
    private val hiddenConvIds: State<Set<String>>,
    private val privateHidden: State<Boolean>,
    private val privateIds: State<Set<String>>,
    private val showDms: MutableState<Boolean>,
    private val showChannels: MutableState<Boolean>,
    private val pinnedConvIds: State<Set<String>>,
    private val previews: State<Map<String, ConversationsListViewModel.LastMessagePreview>>,
    private val unreadCounts: State<Map<String, Int>>,
) {

    @Composable
    operator fun invoke(inner: androidx.compose.foundation.layout.PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Binding the state to s lets each branch smart-cast it to read Error's message or
            // Ready's items.
            when (val s = listState.value) {
                is ConversationsListViewModel.ListState.Loading -> {
                    CenterProgress()
                }
                is ConversationsListViewModel.ListState.Error -> {
                    val msg = s.message
                    // remember(vm) keeps one retry reference across recompositions and makes a new
                    // one only when the view model instance changes.
                    ErrorBody(
                        message = msg,
                        retry = remember(vm) { vm::refresh },
                    )
                }
                is ConversationsListViewModel.ListState.Ready -> {
                    // Conversations are dropped when hidden, when private while private
                    // chats are hidden, or when DMs are toggled off; channels follow
                    // their own toggle. Pinned conversations sort first.
                    val kept = s.items.filter { item ->
                        when (item) {
                            is ConversationsListViewModel.Item.Conv -> {
                                // Example: with privateHidden true, an id in privateIds is dropped
                                // even when it is not in hiddenConvIds. With showDms false, every
                                // conversation is dropped whatever the sets hold.
                                !hiddenConvIds.value.contains(item.id) &&
                                    (!privateHidden.value || !privateIds.value.contains(item.id)) &&
                                    showDms.value
                            }
                            is ConversationsListViewModel.Item.Chan -> showChannels.value
                        }
                    }
                    // Booleans sort false before true, so descending order puts pinned
                    // conversations first. The sort is stable, so [A, B pinned, C] becomes [B, A,
                    // C], and channels always count as unpinned.
                    val visible = kept.sortedByDescending { item ->
                        item is ConversationsListViewModel.Item.Conv &&
                            pinnedConvIds.value.contains(item.id)
                    }
                    // The toggles flip the MutableState values, which makes this composition
                    // re-run and re-filter the list.
                    ReadyBody(
                        visible = visible,
                        previews = previews.value,
                        pinnedConvIds = pinnedConvIds.value,
                        unreadCounts = unreadCounts.value,
                        onOpenConversation = onOpenConversation,
                        onOpenChannel = onOpenChannel,
                        refresh = remember(vm) { vm::refresh },
                        markRead = remember(vm) { vm::markRead },
                        onDelete = remember(vm) { vm::deleteConversationForAll },
                        onLeave = remember(vm) { LeaveConversationRef(vm) },
                        showDms = showDms.value,
                        showChannels = showChannels.value,
                        onToggleDms = { showDms.value = !showDms.value },
                        onToggleChannels = { showChannels.value = !showChannels.value },
                    )
                }
            }
        }
    }
}
