/*
 * Renders the inbox: the view model's list state and previews, the hidden, private and pinned id
 * sets and the unread counts are collected as Compose state and handed to
 * ConversationsListContent, which is applied to the scaffold's inner padding. Reloads come from
 * two places, a lifecycle observer on resume and the realtime event stream, and both call
 * vm.refresh(). ReadyBody draws the rows and keeps two pieces of local dialog state: a long press
 * stores the target item, and choosing leave moves its id into a second, confirming dialog.
 * ConversationRow reuses the shared row content by handing it a one-item list and a one-entry
 * preview map.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dortanor.app.R
import io.dortanor.app.net.ChannelDTO
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.RealtimeClient
import io.dortanor.app.privacy.DuressModeState
import io.dortanor.app.privacy.PrivateChatsPreference
import io.dortanor.app.push.UnreadTracker
import kotlinx.coroutines.launch

/** The inbox: conversations and channels, with the navigation drawer to every menu screen. */
@Composable
fun ConversationsListScreen(
    onOpenConversation: (String) -> Unit,
    onNewConversation: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenAppearance: () -> Unit,
    onOpenBlocks: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenSecurityPolicy: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenContact: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenChannels: () -> Unit,
    onOpenChannel: (String) -> Unit,
    onOpenDevices: () -> Unit,
    vm: ConversationsListViewModel = viewModel(),
) {
    // Each flow is collected into State, so a new emission recomposes only the code that reads
    // that value.
    val listState = vm.state.collectAsState()
    val previews = vm.previews.collectAsState()
    val hiddenConvIds = HiddenConversationsPreference.ids.collectAsState()
    val privateHidden = PrivateChatsPreference.effectivePrivateHidden.collectAsState()
    val privateIds = PrivateChatsPreference.ids.collectAsState()
    val pinnedConvIds = PinnedConversationsPreference.ids.collectAsState()
    val unreadCounts = UnreadTracker.counts.collectAsState()
    // Both filters start on and survive configuration changes and process recreation because they
    // use rememberSaveable.
    val showDms = rememberSaveable { mutableStateOf(true) }
    val showChannels = rememberSaveable { mutableStateOf(true) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The scope belongs to this composition and is used to run the drawer's close animation from
    // click handlers.
    val scope = rememberCoroutineScope()

    // Back on screen (or the app back in the foreground): end an expired duress mode, reload.
    val owner = LocalLifecycleOwner.current
    // Keyed on owner and vm, so if either changes the old effect is disposed before a new observer
    // is added.
    DisposableEffect(owner, vm) {
        // Lifecycle delivers catch-up events to a newly added observer, so this also runs once on
        // entry if the owner is already resumed. The duress check always runs before the reload.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) { DuressModeState.refreshIfExpired(); vm.refresh() } }
        owner.lifecycle.addObserver(observer)
        // The returned object is what Compose runs when the effect leaves composition or its keys
        // change.
        ConversationsListOnDispose(owner, observer)
    }
    // Something changed in one of my conversations: reload.
    LaunchedEffect(vm) {
        // Collection lasts as long as the effect and restarts if vm changes. Event types other
        // than these two are ignored.
        RealtimeClient.events.collect { e ->
            if (e is RealtimeClient.Event.InboxUpdated || e is RealtimeClient.Event.ConversationDeletedForAll) vm.refresh()
        }
    }

    // The order of this list is the order in the drawer. Labels are resolved on every
    // recomposition, so they follow the current locale.
    val destinations = listOf(
        DrawerDestination(stringResource(R.string.menu_profile), Icons.Filled.Person, onOpenProfile),
        DrawerDestination(stringResource(R.string.menu_search), Icons.Filled.Search, onOpenSearch),
        DrawerDestination(stringResource(R.string.channels_title), Icons.Filled.Campaign, onOpenChannels),
        DrawerDestination(stringResource(R.string.menu_appearance), Icons.Filled.Palette, onOpenAppearance),
        DrawerDestination(stringResource(R.string.menu_privacy), Icons.Filled.Lock, onOpenPrivacy),
        DrawerDestination(stringResource(R.string.menu_blocks), Icons.Filled.Block, onOpenBlocks),
        DrawerDestination(stringResource(R.string.menu_notifications), Icons.Filled.Notifications, onOpenNotifications),
        DrawerDestination(stringResource(R.string.menu_devices), Icons.Filled.Devices, onOpenDevices),
        DrawerDestination(stringResource(R.string.menu_about), Icons.Filled.Info, onOpenAbout),
        DrawerDestination(stringResource(R.string.menu_privacy_policy), Icons.Filled.Policy, onOpenPrivacyPolicy),
        DrawerDestination(stringResource(R.string.menu_security_policy), Icons.Filled.Security, onOpenSecurityPolicy),
        DrawerDestination(stringResource(R.string.menu_terms), Icons.Filled.Description, onOpenTerms),
        DrawerDestination(stringResource(R.string.menu_contact), Icons.Filled.Email, onOpenContact),
    )
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Vertical scrolling lets all 13 entries be reached when the sheet is shorter than
                // the list.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // onOpen runs right away; it does not wait for the launched close animation to
                    // finish.
                    destinations.forEach { d ->
                        NavigationDrawerItem(
                            label = { Text(d.label) },
                            icon = { Icon(d.icon, contentDescription = null) },
                            selected = false,
                            onClick = { scope.launch { drawerState.close() }; d.onOpen() },
                        )
                    }
                }
            }
        },
    ) {
        // The top bar receives the same filter states as the content, so toggling a filter in the
        // bar reshapes the list.
        Scaffold(
            topBar = { ConversationsListTopBar(showDms, showChannels, scope, drawerState, onOpenConversation) },
            floatingActionButton = { ConversationsListFab(onNewConversation) },
        ) { inner ->
            ConversationsListContent(
                vm, onOpenConversation, onOpenChannel, listState, hiddenConvIds, privateHidden, privateIds,
                showDms, showChannels, pinnedConvIds, previews, unreadCounts,
            )(inner)
        }
    }
}

/**
 * A full-size box with the spinner centred in it.
 */
@Composable
internal fun CenterProgress() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/**
 * Shows a fixed title, then the given message as is; the button only calls retry.
 */
@Composable
internal fun ErrorBody(message: String, retry: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.conv_list_load_error), style = MaterialTheme.typography.titleMedium)
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = retry) { Text(stringResource(R.string.common_retry)) }
    }
}

/**
 * The chip keeps no state of its own: each click reports the negated value and the caller stores
 * it.
 */
@Composable
internal fun InboxFilterChip(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String) {
    FilterChip(selected = checked, onClick = { onCheckedChange(!checked) }, label = { Text(label) })
}

/** The list, its empty state, and the long-press actions of a conversation. */
@Composable
internal fun ReadyBody(
    visible: List<ConversationsListViewModel.Item>,
    previews: Map<String, ConversationsListViewModel.LastMessagePreview>,
    pinnedConvIds: Set<String>,
    unreadCounts: Map<String, Int>,
    onOpenConversation: (String) -> Unit,
    onOpenChannel: (String) -> Unit,
    refresh: () -> Unit,
    markRead: (String) -> Unit,
    onDelete: (String) -> Unit,
    onLeave: (String) -> Unit,
    showDms: Boolean,
    showChannels: Boolean,
    onToggleDms: () -> Unit,
    onToggleChannels: () -> Unit,
) {
    // Used by the preference writes in the action dialog.
    val ctx = LocalContext.current
    // Null means no dialog is shown. Rows set it on long press. Plain remember is used, so the
    // dialog is dropped on recreation.
    val actionTarget = remember { mutableStateOf<ConversationsListViewModel.Item?>(null) }
    // Holds the id awaiting confirmation of leave; null hides the confirm dialog.
    val confirmLeave = remember { mutableStateOf<String?>(null) }
    // Both dialogs below sit outside this branch, so they can still show while the list is empty.
    if (visible.isEmpty()) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.conv_list_empty_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.conv_list_empty_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = refresh) { Text(stringResource(R.string.common_refresh)) }
        }
    } else {
        // Opening a row marks it read first and then navigates.
        val rows = ConversationsListItemsContent(visible, previews, pinnedConvIds, unreadCounts, { markRead(it); onOpenConversation(it) }, onOpenChannel, actionTarget)
        LazyColumn(Modifier.fillMaxSize(), state = rememberLazyListState()) {
            // Keys are item ids, so row state follows a conversation when the list reorders. A
            // duplicate id in visible makes LazyColumn throw.
            items(
                visible.size,
                key = { visible[it].id },
                contentType = ConversationsListItemsContentType(ConversationsListNullContentType, visible),
            ) { i -> rows(this, i) }
        }
    }
    // Read once so the dialog works on one non-null snapshot of the target.
    val target = actionTarget.value
    if (target != null) {
        val id = target.id
        // Every action below ends by clearing the target, which removes the dialog.
        val close = { actionTarget.value = null }
        // Only Conv items get a title, taken from asShown so the self-chat uses the app's label.
        // Any other item shows an empty title.
        AlertDialog(
            onDismissRequest = close,
            title = { Text((target as? ConversationsListViewModel.Item.Conv)?.dto?.asShown()?.displayName.orEmpty()) },
            text = {
                Column {
                    // The label reflects whether the id is currently in the pinned set, so the
                    // same button pins or unpins.
                    TextButton(onClick = { PinnedConversationsPreference.toggle(ctx, id); close() }) { ReadyBodyPinLabel(id in pinnedConvIds)(this) }
                    // This only adds the id to the hidden preference through ctx; it calls nothing
                    // on the view model.
                    TextButton(onClick = { HiddenConversationsPreference.hide(ctx, id); close() }) { Text(stringResource(R.string.conv_action_delete_for_me)) }
                    // Leave is not done here. The id moves to confirmLeave and the action dialog
                    // closes, so the confirm dialog takes its place.
                    TextButton(onClick = { confirmLeave.value = id; close() }) { Text(stringResource(R.string.conv_list_remove_btn)) }
                    // Delete for all runs at once, without a confirmation step.
                    TextButton(onClick = { onDelete(id); close() }) { Text(stringResource(R.string.conv_action_delete_for_all)) }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
    // onLeave runs only from the confirm button. Dismissing or cancelling just clears the id.
    confirmLeave.value?.let { id ->
        AlertDialog(
            onDismissRequest = { confirmLeave.value = null },
            title = { Text(stringResource(R.string.conv_list_remove_title)) },
            text = { Text(stringResource(R.string.conv_list_remove_body)) },
            confirmButton = { TextButton(onClick = { onLeave(id); confirmLeave.value = null }) { Text(stringResource(R.string.conv_list_remove_btn)) } },
            dismissButton = { TextButton(onClick = { confirmLeave.value = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}

/**
 * One conversation row: the shared row layout, the last message's time (or when the chat was updated) with its
 * ticks when it is mine, a pin mark and the unread badge; a long press anywhere opens the actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.ConversationRow(
    conv: ConversationDTO,
    preview: ConversationsListViewModel.LastMessagePreview?,
    isPinned: Boolean,
    unreadCount: Int,
    onOpen: () -> Unit,
    onLongClick: () -> Unit,
) {
    // A deleted last message keeps its time and flags, but this label replaces its text.
    val deleted = stringResource(R.string.chat_msg_deleted)
    // The self-chat with nothing in it yet says what it is for.
    val shownPreview = preview?.let { if (it.isDeleted) it.copy(text = deleted) else it }
        ?: if (conv.kind == "self") ConversationsListViewModel.LastMessagePreview(stringResource(R.string.self_chat_subtitle), "", false, false, null) else null
    // A single-entry map keyed by this conversation's id, or empty with no preview.
    // rememberUpdatedState keeps the same State object and gives it the new map on each
    // recomposition.
    val previews = rememberUpdatedState(shownPreview?.let { mapOf(conv.id to it) } ?: emptyMap())
    // The long press is handled on the whole row, including the time and badge column.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onOpen, onLongClick = onLongClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            // The shared row content is built for a one-item list and called at index 0 in this
            // item scope. Its click and long press are forwarded to this row's handlers.
            ConversationRowContent(listOf(conv.asShown()), { onOpen() }, previews, { onLongClick() })(this@ConversationRow, 0)
        }
        Column(horizontalAlignment = Alignment.End) {
            Row {
                // The raw preview is used, not shownPreview, so the self-chat placeholder never
                // supplies a time. An empty self-chat shows the updated prefix followed by
                // updatedAt.
                val time = preview?.let { fmtBubbleTime(it.sentAt) }
                    ?: (stringResource(R.string.conv_list_updated_prefix) + " " + fmtBubbleTime(conv.updatedAt))
                Text(time, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Ticks appear only on my own last message, using its delivery value with
                // localEcho off.
                if (preview?.mine == true) DeliveryTicks(preview.delivery, localEcho = false)
            }
            Row {
                if (isPinned) Text("📌")
                // The badge is shown only for a positive count; zero hides it.
                if (unreadCount > 0) Badge { Text(unreadCount.toString()) }
            }
        }
    }
}

/** The self-chat goes by the app's own name for it, whatever name the server holds. */
@Composable
internal fun ConversationDTO.asShown(): ConversationDTO =
    if (kind == "self") copy(displayName = stringResource(R.string.self_chat_label)) else this

/**
 * A channel row reacts to taps only. It has no long-press actions, pin mark or unread badge.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChannelInboxRow(conv: ChannelDTO, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth().combinedClickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp)) {
        // The "# " prefix tells channel rows apart from conversation rows.
        Text("# " + conv.displayName, style = MaterialTheme.typography.titleSmall)
        // Only kind "broadcast" selects the broadcast subtitle; any other kind shows the
        // organisation subtitle.
        Text(
            stringResource(if (conv.kind == "broadcast") R.string.channel_subtitle_broadcast else R.string.channel_subtitle_org),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
