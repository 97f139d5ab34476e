/*
 * Passes every change of the query to GlobalSearchViewModel, and forces a search when the
 * keyboard's search action fires. It renders two flows: state for the server results and local for
 * matching chats and channels on the device. A status note above the list is derived from state.
 * The list shows local hits first, and adds server people and channels only once state is Ready.
 * Rows get the navigation callbacks through OpenConversationAction, OpenChannelAction, UserHitItem
 * and ChannelHitItem; people hits also receive a NewConversationViewModel.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dortanor.app.R

/**
 * Global search over people and channels, after the user's own chats whose title matches. Typing searches
 * the server on its own from five characters; the keyboard's search key searches whatever is typed. One of
 * my chats opens; a person opens a direct conversation, a channel is joined and opened.
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onOpenConversation: (String) -> Unit,
    onOpenChannel: (String) -> Unit,
    vm: GlobalSearchViewModel = viewModel(),
    newConvVm: NewConversationViewModel = viewModel(),
) {
    // state carries the server search phase and its results; local carries the device's own
    // matches, independently.
    val state by vm.state.collectAsState()
    val local by vm.local.collectAsState()
    // The query lives in saved local state and is pushed to the view model on each change; it is
    // never read back from there.
    var query by rememberSaveable { mutableStateOf("") }
    Scaffold(topBar = { ChannelTopBar(stringResource(R.string.search_title), onBack) }) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).padding(horizontal = 16.dp)) {
            // The search key passes whatever is currently typed to forceSearch, whatever its
            // length.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; vm.onQueryChanged(it) },
                placeholder = { Text(stringResource(R.string.search_placeholder)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.forceSearch(query) }),
                modifier = Modifier.fillMaxWidth(),
            )
            // A Ready result counts as empty only when both server lists are empty and local
            // equals a freshly built LocalHits(), so the no-results note never hides local
            // matches.
            val note = when (val s = state) {
                GlobalSearchViewModel.State.Loading -> stringResource(R.string.common_searching)
                GlobalSearchViewModel.State.TooShort -> stringResource(R.string.search_too_short_hint)
                is GlobalSearchViewModel.State.Error -> s.message
                is GlobalSearchViewModel.State.Ready ->
                    if (s.users.isEmpty() && s.channels.isEmpty() && local == GlobalSearchViewModel.LocalHits()) stringResource(R.string.search_no_results) else null
                GlobalSearchViewModel.State.Idle -> null
            }
            note?.let { Text(it, Modifier.padding(vertical = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            val ready = state as? GlobalSearchViewModel.State.Ready
            LazyColumn(Modifier.fillMaxSize()) {
                // The local header appears only when local differs from an empty LocalHits().
                if (local != GlobalSearchViewModel.LocalHits()) item { SearchSection(stringResource(R.string.search_section_local)) }
                // Items are index-based; each row reads its conversation from local.conversations
                // by index.
                items(local.conversations.size) { i ->
                    val c = local.conversations[i]
                    Text(c.asShown().displayName, Modifier.fillMaxWidth().clickable(onClick = OpenConversationAction(onOpenConversation, c)).padding(vertical = 10.dp))
                }
                items(local.channels.size) { i -> ChannelInboxRow(local.channels[i], OpenChannelAction(onOpenChannel, local.channels[i])) }
                // Returning from the builder here skips the server sections while state is not
                // Ready; the local rows already added stay.
                if (ready == null) return@LazyColumn
                if (ready.users.isNotEmpty()) {
                    item { SearchSection(stringResource(R.string.search_section_people)) }
                    // UserHitItem builds a function that is applied to this item scope and index
                    // to emit the row.
                    items(ready.users.size) { i -> UserHitItem(ready.users, newConvVm, onOpenConversation)(this, i) }
                }
                if (ready.channels.isNotEmpty()) {
                    item { SearchSection(stringResource(R.string.search_section_channels)) }
                    // Channel hits receive the search view model and the channel callback.
                    items(ready.channels.size) { i -> ChannelHitItem(ready.channels, vm, onOpenChannel)(this, i) }
                }
            }
        }
    }
}

/**
 * Section header used for the local, people and channels groups, in the primary color.
 */
@Composable
private fun SearchSection(title: String) =
    Text(title, Modifier.padding(top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary)
