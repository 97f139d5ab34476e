/*
 * Shows the channels this account is subscribed to, with a top bar, a create button and a leave
 * confirmation. ChannelTopBar is a shared TopAppBar with a back arrow and an optional actions
 * slot. ChannelsListScreen reads the view model's state flow and asks for a refresh each time it
 * enters composition. It then shows either an empty message or a lazy list. A long press stores
 * the channel in local state, which makes the confirmation dialog appear; confirming clears that
 * state and asks the view model to unsubscribe.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dortanor.app.R
import io.dortanor.app.net.ChannelDTO

/** Top bar shared by the channel and search screens: title and back. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChannelTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // The actions slot defaults to an empty lambda, so callers that only need a title and a back
    // button pass nothing and the bar shows no trailing icons.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
            }
        },
        actions = actions,
    )
}

/** The channels this account is subscribed to; tap opens, long press offers to leave, + creates. */
@Composable
fun ChannelsListScreen(
    onBack: () -> Unit,
    onOpenChannel: (String) -> Unit,
    onCreateChannel: () -> Unit,
    vm: ChannelsListViewModel = viewModel(),
) {
    val state by vm.state.collectAsState()
    // Coming back from a channel (created, left or archived there) shows the roster anew.
    LaunchedEffect(Unit) { vm.refresh() }
    // The channel waiting for a leave confirmation; null means no dialog is shown. It is held in
    // remember, so it survives recomposition but is reset when the screen leaves composition.
    var leaving by remember { mutableStateOf<ChannelDTO?>(null) }
    Scaffold(
        topBar = { ChannelTopBar(stringResource(R.string.channels_title), onBack) },
        floatingActionButton = {
            FloatingActionButton(onClick = onCreateChannel) {
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.channels_create_cd))
            }
        },
    ) { inner ->
        val channels = state.channels
        // The empty message appears only once loading has finished. During the first load, with no
        // channels yet, the list branch is drawn with no rows, so the empty text does not flash
        // before data arrives. Error text is shown only in this empty branch.
        if (channels.isEmpty() && !state.loading) {
            Column(
                Modifier.fillMaxSize().padding(inner).padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.channels_empty_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.channels_empty_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(inner).padding(horizontal = 16.dp)) {
                // Each index builds a row from ChannelListItem and invokes it with the item scope
                // and the index. A long press hands the channel to leaving; a tap passes its id to
                // onOpenChannel.
                items(channels.size) { i -> ChannelListItem(channels, onLongPress = { leaving = it }) { onOpenChannel(it.id) }(this, i) }
            }
        }
    }
    // Drawn outside the Scaffold so it covers the whole screen. Both buttons and a dismissal set
    // leaving back to null first; only the confirm button then calls unsubscribe with the
    // channel's id.
    leaving?.let { ch ->
        AlertDialog(
            onDismissRequest = { leaving = null },
            title = { Text(ch.displayName) },
            confirmButton = {
                TextButton(onClick = { leaving = null; vm.unsubscribe(ch.id) }) {
                    Text(stringResource(R.string.channel_leave_action))
                }
            },
            dismissButton = { TextButton(onClick = { leaving = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}
