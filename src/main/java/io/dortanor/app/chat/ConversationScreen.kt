/*
 * Draws one conversation in Compose. ConversationScreen opens the conversation in its view model,
 * marks it open for unread tracking, reloads on resume and listens to realtime events. It then
 * applies any per-conversation theme and wallpaper before handing off to the screen content.
 * ConversationScreenBody collects the view model's flows and filters messages by hidden ids and
 * the search query. It keeps the list on the newest message, pages in older ones at the top, and
 * hosts the dialogs for attachments, forwarding, nicknames, bulk deletion and header actions.
 * MessageComposer owns the draft text and the two-step schedule picker, MessageBubble draws each
 * message with its long-press menu, and the remaining helpers format times, copy to the clipboard
 * and paint bubbles.
 */
package io.dortanor.app.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dortanor.app.R
import io.dortanor.app.net.AttachmentSummaryDTO
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.DeliveryDTO
import io.dortanor.app.net.MemberDTO
import io.dortanor.app.net.MessageDTO
import io.dortanor.app.net.RealtimeClient
import io.dortanor.app.net.ScheduledMessageDTO
import io.dortanor.app.privacy.PrivateChatsPreference
import io.dortanor.app.push.UnreadTracker
import io.dortanor.app.ui.theme.DortanorStyle
import io.dortanor.app.ui.theme.LocalDortanorStyle
import io.dortanor.app.ui.theme.bubbleBrush
import io.dortanor.app.ui.theme.bubbleShape
import io.dortanor.app.ui.theme.ChatLayoutPreference
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.runtime.CompositionLocalProvider
import io.dortanor.app.ui.theme.custom.CustomThemeResolver
import io.dortanor.app.ui.theme.custom.PerContactThemeStore
import io.dortanor.app.ui.theme.custom.ThemeRepository
import io.dortanor.app.ui.theme.custom.wallpaper.WallpaperBackground

/** One conversation: history, composer and the message actions. */
@Composable
fun ConversationScreen(
    conversationId: String,
    onBack: () -> Unit,
    onOpenGroupSettings: () -> Unit,
    onOpenChatInfo: () -> Unit,
    vm: ConversationViewModel = viewModel(),
) {
    // Keyed on the id, so switching to another conversation without leaving the screen calls open
    // again for the new id.
    LaunchedEffect(conversationId) { vm.open(conversationId) }
    DisposableEffect(conversationId) {
        // Marks the conversation open as soon as the effect starts. The object returned next is
        // this effect's dispose result, which runs when the id changes or the screen leaves
        // composition.
        UnreadTracker.markOpen(conversationId)
        ConversationClosedDisposable(conversationId)
    }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, conversationId) {
        // Reloads on every ON_RESUME, for example after returning from another app. A lifecycle
        // observer added while the owner is already resumed is sent the catch-up events, so a
        // reload also follows the first open.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) vm.reload() }
        owner.lifecycle.addObserver(observer)
        // The dispose result receives the owner and the observer. It runs when either the owner or
        // the conversation id changes, and when the screen leaves composition.
        ConversationLifecycleDisposable(owner, observer)
    }
    LaunchedEffect(conversationId) {
        // Collects realtime events for as long as this effect lives. Each event goes to a
        // collector built for this conversation and view model; a change of id cancels the
        // collection and starts a new one.
        RealtimeClient.events.collect(RealtimeEventCollector(conversationId, vm))
    }
    // Deleted for everyone while open: nothing is left to show.
    LaunchedEffect(conversationId) {
        // A separate collection on the same event flow, so leaving the screen does not depend on
        // the other collector. Only a deletion for everyone of this exact conversation triggers
        // onBack.
        RealtimeClient.events.collect { e ->
            if (e is RealtimeClient.Event.ConversationDeletedForAll && e.conversationId == conversationId) onBack()
        }
    }
    // A per-contact theme (PerContactThemePicker) overrides the app's for this conversation only; the
    // theme's wallpaper is drawn behind the messages.
    val overrides by PerContactThemeStore.overrides.collectAsState()
    val themes by ThemeRepository.all.collectAsState()
    // Looks up the theme id stored for this conversation, then the theme with that id, then
    // resolves it. A missing override or a theme id that no longer exists gives null, and the
    // app's theme is used instead.
    val resolved = overrides[conversationId]?.let { id -> themes.firstOrNull { it.id == id } }?.let(CustomThemeResolver::resolve)
    val style = resolved?.style ?: LocalDortanorStyle.current
    // Only the colour scheme can change here; typography is passed through unchanged.
    MaterialTheme(colorScheme = resolved?.colorScheme ?: MaterialTheme.colorScheme, typography = MaterialTheme.typography) {
        CompositionLocalProvider(LocalDortanorStyle provides style) {
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).drawBehind {
                // A size-aware brush factory is preferred over a fixed brush, because it is built
                // with the box's current width and height. drawBehind paints it beneath the box's
                // children.
                style.backgroundBrushFactory?.let { drawRect(it(size.width, size.height)) } ?: style.backgroundBrush?.let { drawRect(it) }
            }) {
                // The wallpaper is the Box's first child, so it sits above the background brush
                // and below the conversation content.
                WallpaperBackground(style.backgroundWallpaperPath, style.backgroundWallpaperDim, Modifier.fillMaxSize())
                // Builds the content object for these arguments and invokes it immediately within
                // this box.
                ConversationScreenContent(conversationId, onBack, onOpenGroupSettings, onOpenChatInfo, vm)()
            }
        }
    }
}

/**
 * Holds the conversation UI state: selection, search, dialogs and the list position. It derives
 * the visible messages from the view model's flows on each recomposition. Several state holders
 * are passed as MutableState rather than plain values so that the top bar and list rows can write
 * to them directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ConversationScreenBody(
    conversationId: String,
    onBack: () -> Unit,
    onOpenGroupSettings: () -> Unit,
    onOpenDirectInfo: () -> Unit,
    vm: ConversationViewModel,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val conv = vm.conversation.collectAsState()
    val members = vm.members.collectAsState()
    val messages = vm.messages.collectAsState()
    val typing by vm.typingUserIds.collectAsState()
    val scheduled by vm.scheduled.collectAsState()
    val chatLayout = ChatLayoutPreference.layout.collectAsState()
    val hidden by HiddenMessagesPreference.ids.collectAsState()
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showBulkDeleteChooser = remember { mutableStateOf(false) }
    val showHeaderActions = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val viewingAttachment = remember { mutableStateOf<AttachmentSummaryDTO?>(null) }
    val forwardTarget = remember { mutableStateOf<MessageDTO?>(null) }
    val nicknameTarget = remember { mutableStateOf<MemberDTO?>(null) }
    val listState = rememberLazyListState()
    // Selection mode is not stored separately: it is on exactly while at least one message id is
    // selected, so clearing the set leaves the mode.
    val selectionMode = selectedIds.value.isNotEmpty()

    // The query is trimmed, so a query of only spaces becomes empty and filters nothing.
    val query = searchQuery.value.trim()
    // Hidden ids are always removed. While a query is set, a message stays only if its decoded
    // plaintext contains the query, ignoring case; undecodable messages drop out. Example: query
    // "Hi" keeps "oh hi there" and removes a message that cannot be decoded.
    val visible = messages.value.filter { m ->
        m.id !in hidden && (query.isEmpty() || vm.decoder.decodePlaintext(m)?.contains(query, ignoreCase = true) == true)
    }
    // Both lookups are built from the full message and member lists, not the filtered one. A reply
    // to a hidden or filtered-out message can therefore still show its quote.
    val memberById = members.value.associateBy { it.userId }
    val messageById = messages.value.associateBy { it.id }

    // Follow the newest message; reaching the top loads the page before it.
    LaunchedEffect(visible.lastOrNull()?.id) { if (visible.isNotEmpty()) listState.scrollToItem(visible.lastIndex) }
    // True only when the first row is at index 0, nothing is above it, and at least 50 messages
    // are visible. With fewer than 50 visible, for example while a search narrows the list,
    // reaching the top never requests an older page.
    val atTop = listState.firstVisibleItemIndex == 0 && listState.canScrollBackward.not() && visible.size >= 50
    // Fires on each change of atTop, and loads only when it becomes true. Staying at the top does
    // not load again until the list scrolls away and back.
    LaunchedEffect(atTop) { if (atTop) vm.loadOlder() }

    // A transparent container lets the theme background and wallpaper drawn by ConversationScreen
    // show through.
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            ConversationTopBar(
                selectionMode, ctx, vm, members, scope, onOpenDirectInfo, onOpenGroupSettings, messages, selectedIds,
                showBulkDeleteChooser, conv, showHeaderActions, onBack, conversationId, searching, searchQuery,
            )()
        },
        bottomBar = { MessageComposer(conversationId, vm, scheduled) },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            // The last lambda jumps to a quoted message. indexOfFirst returns -1 when the quote is
            // hidden, filtered out or not loaded; takeIf turns that into null, and nothing
            // scrolls.
            val item = MessageListItem(
                visible, visible, vm, conv.value?.kind != "direct", memberById, selectionMode, ctx, scope, messageById,
                chatLayout, viewingAttachment, forwardTarget, selectedIds, nicknameTarget,
            ) { quoted -> visible.indexOfFirst { it.id == quoted.id }.takeIf { it >= 0 }?.let { scope.launch { listState.animateScrollToItem(it) } } }
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                // Keying rows by message id keeps each row's remembered state, such as its open
                // menu, attached to the same message when older pages are inserted above.
                items(visible.size, key = { visible[it].id }, contentType = { "message" }) { i -> item(this, i) }
                // The typing line is the last list item, so it appears under the newest message
                // only while someone is typing.
                if (typing.isNotEmpty()) item { TypingLine(typing, memberById) }
            }
            // The jump button is visible exactly while the list can still scroll toward newer
            // messages.
            AnimatedVisibility(listState.canScrollForward, Modifier.align(Alignment.BottomEnd).padding(12.dp)) {
                JumpToBottomContent(messages, scope, listState)(this)
            }
        }
    }

    viewingAttachment.value?.let { a ->
        // Forwarding an attachment forwards the message that carries it.
        val msg = messages.value.firstOrNull { a in it.attachments }?.takeIf { !it.doNotForward }
        // Forwarding sets the forward target and closes the viewer in one step, so the forward
        // picker replaces the viewer.
        AttachmentViewer(a, msg?.let { { forwardTarget.value = it; viewingAttachment.value = null } }) { viewingAttachment.value = null }
    }
    // The picker reports the chosen conversation id; vm.forward receives the message captured when
    // the picker opened.
    forwardTarget.value?.let { msg -> ForwardPicker(onDismiss = { forwardTarget.value = null }) { dest -> vm.forward(msg, dest) } }
    nicknameTarget.value?.let { m -> ContactNicknameDialog(m) { nicknameTarget.value = null } }
    if (showBulkDeleteChooser.value) {
        // Selected ids are matched against the full message list, so a selected message hidden
        // since then is still included.
        val chosen = messages.value.filter { it.id in selectedIds.value }
        // Delete for everyone is offered only when every chosen message was sent by me and has not
        // been deleted for everyone yet. A single message from someone else removes the option for
        // the whole selection.
        val allMine = chosen.all { it.senderUserId == vm.meUserId && it.deletedForAllAt == null }
        // Both delete actions close the dialog and clear the selection; dismissing the dialog only
        // closes it and keeps the selection.
        val close = { showBulkDeleteChooser.value = false; selectedIds.value = emptySet() }
        AlertDialog(
            onDismissRequest = { showBulkDeleteChooser.value = false },
            title = {
                Text(if (chosen.size == 1) stringResource(R.string.chat_bulk_delete_chooser_title_one)
                else stringResource(R.string.chat_bulk_delete_chooser_title_many, chosen.size))
            },
            text = {
                if (allMine) Text(if (chosen.size == 1) stringResource(R.string.chat_bulk_delete_for_all_body_one)
                else stringResource(R.string.chat_bulk_delete_for_all_body_many, chosen.size))
            },
            confirmButton = {
                if (allMine) TextButton(onClick = { chosen.forEach { vm.deleteMessage(it.id) }; close() }) {
                    Text(stringResource(R.string.chat_msg_action_delete_for_all))
                }
            },
            dismissButton = {
                TextButton(onClick = { scope.launch { bulkDeleteJob(ctx, chosen) }; close() }) {
                    Text(stringResource(R.string.chat_msg_action_delete_for_me))
                }
            },
        )
    }
    if (showHeaderActions.value) {
        // The first member who is not me is treated as the peer. In a direct conversation that is
        // the other person; it is null if the members have not loaded.
        val peer = members.value.firstOrNull { it.userId != vm.meUserId }
        // These flags are remembered inside the if block, so they are forgotten once the dialog
        // closes. Reopening the header actions always starts at the menu.
        var themePicker by remember { mutableStateOf(false) }
        var confirmBlock by remember { mutableStateOf(false) }
        val close = { showHeaderActions.value = false }
        when {
            // The same close hides the whole header flow, so finishing the theme picker does not
            // return to the menu.
            themePicker -> PerContactThemePicker(conv.value?.displayName.orEmpty(), conversationId, close)
            // If the peer disappears while the block confirmation is open, this branch no longer
            // matches and the menu is shown again.
            confirmBlock && peer != null -> AlertDialog(
                onDismissRequest = close,
                title = { Text(stringResource(R.string.conv_block_title)) },
                text = { Text(stringResource(R.string.conv_block_body)) },
                confirmButton = { TextButton(onClick = { scope.launch { vm.blockUser(peer.userId) }; close() }) { Text(stringResource(R.string.conv_block_confirm)) } },
                dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.common_cancel)) } },
            )
            else -> AlertDialog(
                onDismissRequest = close,
                text = {
                    Column {
                        TextButton(onClick = { themePicker = true }) { Text(stringResource(R.string.menu_appearance)) }
                        // Blocking is offered only for direct conversations with a known peer.
                        if (conv.value?.kind == "direct" && peer != null) {
                            TextButton(onClick = { confirmBlock = true }) { Text(stringResource(R.string.conv_action_block_user)) }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = close) { Text(stringResource(R.string.common_close)) } },
            )
        }
    }
}

@Composable
private fun TypingLine(typing: Set<String>, memberById: Map<String, MemberDTO>) {
    // A typing user with no loaded member shows as an ellipsis in the typing line.
    val names = typing.map { memberById[it]?.displayName ?: "…" }
    Text(
        when (names.size) {
            // One and two names are spelled out. Three or more show only the count; for example,
            // three typists produce the many-typists string with 3.
            1 -> stringResource(R.string.chat_typing_one, names[0])
            2 -> stringResource(R.string.chat_typing_two, names[0], names[1])
            else -> stringResource(R.string.chat_typing_many, names.size)
        },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

/** Reply/edit banner, pending scheduled sends, the text field and send (long press: schedule). */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun MessageComposer(conversationId: String, vm: ConversationViewModel, scheduled: List<ScheduledMessageDTO>) {
    val ctx = LocalContext.current
    // The draft is read from DraftStore and remembered per conversation id, so switching
    // conversations loads that conversation's saved draft.
    var text by remember(conversationId) { mutableStateOf(DraftStore.get(ctx, conversationId)) }
    val replyingTo by vm.replyingTo.collectAsState()
    val editing by vm.editing.collectAsState()
    val error by vm.error.collectAsState()
    // null means no picker is open. DATE and TIME are the two steps of scheduling a send.
    var phase by remember { mutableStateOf<PickerPhase?>(null) }
    // Starting an edit replaces the field with the edited message's decoded text, or an empty
    // field if it cannot be decoded.
    LaunchedEffect(editing) { editing?.let { text = vm.decoder.decodePlaintext(it).orEmpty() } }
    Surface(tonalElevation = 2.dp) {
        Column(Modifier.fillMaxWidth().padding(8.dp)) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Scheduled sends are sorted with ScheduledMessageComparator on each recomposition;
            // nothing is drawn when none are pending.
            val sorted = scheduled.sortedWith(ScheduledMessageComparator())
            if (sorted.isNotEmpty()) {
                val rows = ScheduledItemContent(sorted, vm)
                // Capped at 160 dp, so a long queue scrolls inside this area and the text field
                // stays in view.
                LazyColumn(Modifier.heightIn(max = 160.dp)) { items(sorted.size) { i -> rows(this, i) } }
            }
            // Editing takes precedence over replying. A reply banner quotes at most 60 characters
            // of the decoded text, or nothing if that text cannot be decoded.
            val banner = when {
                editing != null -> stringResource(R.string.chat_compose_editing)
                replyingTo != null -> stringResource(
                    R.string.chat_compose_reply_to,
                    vm.decoder.decodePlaintext(replyingTo!!)?.take(60).orEmpty(),
                )
                else -> null
            }
            if (banner != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(banner, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                    // Cancelling an edit clears the field, because it held the message being
                    // edited. Cancelling a reply keeps whatever the user typed.
                    IconButton(onClick = { vm.cancelCompose(); if (editing != null) text = "" }) { Text("✕") }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                AttachMenu(
                    onMedia = { images, files, caption, quality -> vm.sendAttachments(images, files, caption, quality) },
                    onLocation = vm::sendLocation,
                    onContact = vm::sendContact,
                ) { pick ->
                    when (pick) {
                        is PanelPick.Emoji -> { text += pick.glyph; vm.onComposerChanged(text) }
                        is PanelPick.Sticker -> vm.sendSticker(pick)
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it; vm.onComposerChanged(it) },
                    placeholder = { Text(stringResource(R.string.chat_composer_placeholder)) },
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.chat_send),
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .combinedClickable(
                            onClick = {
                                if (text.isNotBlank()) {
                                    // Blank text is ignored. Otherwise the trimmed text is sent,
                                    // the field is cleared and the view model is told the composer
                                    // is now empty.
                                    vm.send(text.trim()); text = ""; vm.onComposerChanged("")
                                }
                            },
                            onLongClick = { if (text.isNotBlank()) phase = PickerPhase.DATE },
                            onLongClickLabel = stringResource(R.string.chat_schedule_send),
                        )
                        .padding(12.dp),
                )
            }
        }
    }
    // Today, now: the picker starts from the present (the date picker counts days in UTC) each time it opens.
    if (phase == null) return
    // The date picker state takes UTC epoch milliseconds, so today's local date is converted at
    // UTC midnight. A local midnight could land on the previous day for zones east of UTC.
    val dateState = rememberDatePickerState(LocalDate.now().atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli())
    // Hour and minute come from the device's local time when the picker opens.
    val timeState = java.time.LocalTime.now().let { rememberTimePickerState(it.hour, it.minute) }
    val pastError = remember { mutableStateOf(false) }
    // Closing by any route clears both the phase and the past-time error, so the next opening
    // starts without an error shown.
    val dismiss = { phase = null; pastError.value = false }
    when (phase) {
        PickerPhase.DATE -> DatePickerDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = { phase = PickerPhase.TIME }) { Text(stringResource(R.string.chat_schedule_next)) } },
            dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.common_cancel)) } },
        ) { DatePicker(dateState) }
        PickerPhase.TIME -> Dialog(onDismissRequest = dismiss) {
            Surface(shape = MaterialTheme.shapes.large) {
                // The content combines the picked date and time in the device zone and reports the
                // instant. The trimmed text is scheduled, and the draft is cleared and reported
                // empty before the dialog closes.
                ScheduleSendPickerContent(timeState, pastError, dismiss, dateState, ZoneId.systemDefault()) { at ->
                    vm.schedule(text.trim(), at)
                    text = ""
                    vm.onComposerChanged("")
                    dismiss()
                }()
            }
        }
        // phase is a delegated var, so Kotlin cannot smart-cast it after the return above; the
        // null branch keeps the when exhaustive.
        null -> Unit
    }
}

/** Conversations to forward a message to. */
@Composable
private fun ForwardPicker(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // null means still loading. A failed load becomes an empty list, so errors show the same empty
    // message as having no conversations.
    var list by remember { mutableStateOf<List<ConversationDTO>?>(null) }
    // Keyed on Unit, so the conversation list is fetched once per opening of the picker.
    LaunchedEffect(Unit) { list = runCatching { ConversationRepository().list() }.getOrDefault(emptyList()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.chat_forward_title)) },
        text = {
            Column {
                val l = list.orEmpty()
                if (list == null) Text(stringResource(R.string.common_loading))
                if (list != null && l.isEmpty()) Text(stringResource(R.string.chat_forward_empty))
                l.forEach { c ->
                    TextButton(onClick = ForwardPickerPick({ onPick(it); onDismiss() }, c)) {
                        // Conversations with a blank name show a shared unnamed label.
                        Text(c.displayName.ifBlank { stringResource(R.string.conv_list_unnamed) })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
    )
}

/** A local name for a contact, seen only on this device. */
@Composable
internal fun ContactNicknameDialog(member: MemberDTO, onDismiss: () -> Unit) {
    // The field starts from any stored nickname, or empty, and is reset when a different member is
    // shown.
    var value by remember(member.userId) { mutableStateOf(ContactNicknameStore.get(member.userId).orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.contact_nickname_title)) },
        text = {
            Column {
                Text(stringResource(R.string.contact_nickname_blurb), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(value, { value = it }, placeholder = { Text(member.displayName) }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { ContactNicknameStore.set(member.userId, value); onDismiss() }) { Text(stringResource(R.string.common_save)) } },
        dismissButton = { TextButton(onClick = { ContactNicknameStore.clear(member.userId); onDismiss() }) { Text(stringResource(R.string.common_clear)) } },
    )
}

/** The switch that makes a conversation private (hidden from the list until the secret code). */
@Composable
internal fun PrivateChatCard(conversationId: String) {
    val ctx = LocalContext.current
    val ids by PrivateChatsPreference.ids.collectAsState()
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.private_card_title), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.private_card_body), style = MaterialTheme.typography.bodySmall)
        }
        // The switch shows whether this id is in the private set, and each toggle writes the new
        // value through PrivateChatsPreference.
        Switch(checked = conversationId in ids, onCheckedChange = { PrivateChatsPreference.setPrivate(ctx, conversationId, it) })
    }
}

/** The nickname I gave [userId], else [fallback]. */
@Composable
internal fun displayNameOf(userId: String?, fallback: String): String {
    val nicknames by ContactNicknameStore.nicknames.collectAsState()
    // A null user id, no stored nickname or a blank nickname all give the fallback. Reading the
    // flow here makes callers recompose when nicknames change.
    return userId?.let { nicknames[it] }?.takeIf { it.isNotBlank() } ?: fallback
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SelectionToolbar(count: Int, onClear: () -> Unit, onCopy: () -> Unit, onDelete: () -> Unit, onDeleteChooser: () -> Unit, onDownload: () -> Unit) {
    // Wraps onto a second line so that every button stays on a narrow screen.
    FlowRow(Modifier.fillMaxWidth().padding(4.dp)) {
        TextButton(onClick = onClear) { Text(stringResource(R.string.chat_selection_close)) }
        Text(stringResource(R.string.chat_selection_count, count), Modifier.align(Alignment.CenterVertically).padding(end = 8.dp))
        TextButton(onClick = onCopy) { Text(stringResource(R.string.chat_selection_copy)) }
        TextButton(onClick = onDownload) { Text(stringResource(R.string.chat_selection_download)) }
        // onDelete is labelled delete for me; the last button, onDeleteChooser, is the one that
        // leads to the chooser between delete for me and delete for everyone.
        TextButton(onClick = onDelete) { Text(stringResource(R.string.chat_msg_action_delete_for_me)) }
        TextButton(onClick = onDeleteChooser) { Text(stringResource(R.string.chat_msg_action_delete)) }
    }
}

private fun copyToClipboard(ctx: Context, text: String, toast: Int) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The copied text is stored as a plain-text clip labelled "message", replacing the current
    // primary clip, and a short toast confirms it.
    cm.setPrimaryClip(ClipData.newPlainText("message", text))
    Toast.makeText(ctx, toast, Toast.LENGTH_SHORT).show()
}

/**
 * A message that cannot be decoded copies an empty string.
 */
internal fun copySingleMessage(ctx: Context, decoder: MessagesRepository, msg: MessageDTO) =
    copyToClipboard(ctx, decoder.decodePlaintext(msg).orEmpty(), R.string.chat_msg_copied)

/** "Name: text" per line, oldest first. */
internal fun copyManyMessages(ctx: Context, decoder: MessagesRepository, members: List<MemberDTO>, msgs: List<MessageDTO>) {
    val names = members.associate { it.userId to it.displayName }
    // Lines are ordered by the sentAt string. Each sender name is, in order, the local nickname,
    // the member's display name, then "?". Example: two messages give "Ana: hi\nBo: yes".
    val text = msgs.sortedBy { it.sentAt }.joinToString("\n") { m ->
        (ContactNicknameStore.get(m.senderUserId) ?: names[m.senderUserId] ?: "?") + ": " + decoder.decodePlaintext(m).orEmpty()
    }
    copyToClipboard(ctx, text, R.string.chat_selection_copied)
}

/** Deletes the chosen messages for me: they stay hidden on this device. */
internal suspend fun bulkDeleteJob(ctx: Context, msgs: List<MessageDTO>) {
    // Nothing is sent to the server. Each id is added to the hidden set, and
    // ConversationScreenBody then filters those ids out of the visible list.
    msgs.forEach { HiddenMessagesPreference.hide(ctx, it.id) }
}

/**
 * Returns a tap handler for attachments. While messages are being selected a tap does nothing;
 * otherwise it opens the attachment viewer.
 */
internal fun ToggleAttachmentSelection(
    selectionMode: Boolean,
    viewingAttachment: MutableState<AttachmentSummaryDTO?>,
): (AttachmentSummaryDTO) -> Unit = { att -> if (!selectionMode) viewingAttachment.value = att }

@Composable
internal fun DownChevron() {
    Box(contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = stringResource(R.string.conv_jump_to_latest))
    }
}

@Composable
internal fun ScheduledMessageRow(s: ScheduledMessageDTO, decoder: MessagesRepository, onCancel: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Shows when the message is due and its decoded text on one line; undecodable text is
        // shown empty.
        Text("🕒 " + fmtScheduled(s.scheduledFor), style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.width(8.dp))
        Text(decoder.decodeScheduledPlaintext(s).orEmpty(), Modifier.weight(1f), maxLines = 1)
        TextButton(onClick = onCancel) { Text(stringResource(R.string.chat_schedule_cancel)) }
    }
}

/**
 * Converts an offset timestamp to the device zone in the short localized style; text that does not
 * parse is shown as it came.
 */
private fun fmtScheduled(iso: String): String = runCatching {
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
}.getOrDefault(iso)

/**
 * Returns null for any timestamp that does not parse as an offset date-time.
 */
private fun instantOf(iso: String): Instant? = runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()

/**
 * Seconds from a to b, negative when b is earlier. If either timestamp fails to parse, the result
 * is 0. Example: a at 10:00:00Z and b at 10:01:30Z give 90.
 */
internal fun sentAtDeltaSeconds(a: String, b: String): Long {
    val x = instantOf(a) ?: return 0
    val y = instantOf(b) ?: return 0
    return Duration.between(x, y).seconds
}

/**
 * The calendar day in the device's zone, so a message near midnight UTC can fall on a different
 * local day.
 */
internal fun localDayOf(iso: String): LocalDate? = instantOf(iso)?.atZone(ZoneId.systemDefault())?.toLocalDate()

/**
 * 24-hour hours and minutes in the device zone; an unparseable timestamp gives an empty string.
 */
internal fun fmtBubbleTime(iso: String): String =
    instantOf(iso)?.atZone(ZoneId.systemDefault())?.format(DateTimeFormatter.ofPattern("HH:mm")).orEmpty()

@Composable
internal fun DaySeparator(dateIso: String, modifier: Modifier = Modifier) {
    val day = localDayOf(dateIso)
    val today = LocalDate.now()
    // Local dates are compared by value. Today and yesterday get words, and any other day gets the
    // medium localized date; an unparseable timestamp gives an empty label.
    val label = when (day) {
        null -> ""
        today -> stringResource(R.string.chat_date_today)
        today.minusDays(1) -> stringResource(R.string.chat_date_yesterday)
        else -> day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }
    Box(modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The bubble is drawn in layers on the same outline: a fill from the style's brush, then a border
 * only when the border width is above zero, then a selection tint at 25% of the border colour.
 */
internal fun drawMessageBackground(isMine: Boolean, color: Color, style: DortanorStyle, isSelected: Boolean, borderColor: Color, scope: DrawScope) =
    with(scope) {
        val outline = style.bubbleShape(isMine).createOutline(size, layoutDirection, this)
        drawOutline(outline, style.bubbleBrush(isMine, size.width, size.height, color))
        if (style.bubbleBorderWidth > 0.dp) drawOutline(outline, borderColor, style = Stroke(style.bubbleBorderWidth.toPx()))
        if (isSelected) drawOutline(outline, borderColor.copy(alpha = 0.25f))
    }

/** The sender's ticks: 🕓 until the server has it, ✓ sent, ✓✓ delivered, ✓✓ in the accent colour once read. */
@Composable
internal fun DeliveryTicks(delivery: DeliveryDTO?, localEcho: Boolean) {
    // Any reader marks the message as read. Example: delivered to 2 and read by 0 shows two grey
    // ticks, while read by 1 shows two ticks in the primary colour.
    val read = (delivery?.readUsers ?: 0) > 0
    Text(
        when {
            // A local echo shows the clock whatever the delivery counts say.
            localEcho -> " 🕓"
            read || (delivery?.deliveredUsers ?: 0) > 0 -> " ✓✓"
            else -> " ✓"
        },
        style = MaterialTheme.typography.labelSmall,
        color = if (read) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** One message: sender, reply quote, text, attachments, reactions, time and ticks; long press opens its actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    msg: MessageDTO,
    isMine: Boolean,
    isGroup: Boolean,
    stackedLayout: Boolean,
    isFirstOfRun: Boolean,
    decoder: MessagesRepository,
    senderMember: MemberDTO?,
    replyToMsg: MessageDTO?,
    replyToMember: MemberDTO?,
    meUserId: String?,
    onOpenAttachment: (AttachmentSummaryDTO) -> Unit,
    onEdit: () -> Unit,
    onHide: () -> Unit,
    onDelete: () -> Unit,
    onReact: (String) -> Unit,
    onForward: () -> Unit,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onOpenFile: (AttachmentSummaryDTO) -> Unit,
    onSave: (AttachmentSummaryDTO) -> Unit,
    selectionMode: Boolean,
    isSelected: Boolean,
    onToggleSelected: () -> Unit,
    onSelectMessage: () -> Unit,
    onNickname: (MemberDTO) -> Unit,
    onReplyClick: (MessageDTO) -> Unit,
    onRetry: (String) -> Unit,
    onOpenLink: (String) -> Unit,
) {
    // Observing pending uploads makes the failed-send check below re-run when an upload ends.
    val pending by PendingUploadStore.byMessageId.collectAsState()
    val deleted = msg.deletedForAllAt != null || msg.permanentlyDeletedAt != null
    // Decoded once per message value. A deleted message is never decoded, so its text is null, but
    // the deleted branch below is checked first.
    val text = remember(msg) { if (deleted) null else decoder.decodePlaintext(msg) }
    var menu by remember { mutableStateOf(false) }
    val style = LocalDortanorStyle.current
    val scheme = MaterialTheme.colorScheme
    // The stacked layout always starts at the left edge, even for my own messages.
    val alignEnd = isMine && !stackedLayout
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 2.dp),
        horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start,
    ) {
        // The sender line shows only on the first message of a run, and only in the stacked layout
        // or for other people's messages in a group.
        if (isFirstOfRun && (stackedLayout || (isGroup && !isMine))) {
            val name = displayNameOf(msg.senderUserId, senderMember?.displayName ?: stringResource(R.string.chat_msg_unknown_sender))
            Text(
                name,
                style = MaterialTheme.typography.labelMedium,
                color = scheme.primary,
                modifier = Modifier.combinedClickable(onClick = {}, onLongClick = { senderMember?.takeIf { !isMine }?.let(onNickname) }),
            )
        }
        Box {
            // The stacked layout draws no bubble. Otherwise the fill comes from the style, falling
            // back to the scheme, and a transparent style border colour falls back to primary.
            val bubble = if (stackedLayout) Modifier else Modifier.drawBehind(
                MessageBubbleBackground(
                    isMine, if (isMine) style.ownBubbleBg ?: scheme.primaryContainer else style.otherBubbleBg ?: scheme.surfaceVariant,
                    style, isSelected, style.bubbleBorderColor.takeIf { it != Color.Transparent } ?: scheme.primary,
                ),
            )
            Column(
                bubble
                    .widthIn(max = 300.dp)
                    .combinedClickable(
                        onClick = { if (selectionMode) onToggleSelected() },
                        onLongClick = { if (selectionMode) onToggleSelected() else menu = true },
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                if (replyToMsg != null) {
                    // The quote shows the quoted sender's name and at most 80 decoded characters.
                    // A tap jumps to the quoted message, or toggles selection in selection mode.
                    Text(
                        "↪ " + (replyToMember?.displayName ?: "") + ": " + decoder.decodePlaintext(replyToMsg)?.take(80).orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                        maxLines = 2,
                        modifier = Modifier.clickable { if (selectionMode) onToggleSelected() else onReplyClick(replyToMsg) },
                    )
                }
                when {
                    // Branches are tried in order: deleted, undecodable, call log, rich body, then
                    // plain text. A true result from RichMessageBody ends the check; empty plain
                    // text draws no body.
                    deleted -> Text(stringResource(R.string.chat_msg_deleted), color = scheme.onSurfaceVariant)
                    text == null -> Text(stringResource(R.string.chat_msg_locked), color = scheme.onSurfaceVariant)
                    msg.contentType == "application/vnd.dortanor.call-log" -> Text(callLogPreview(text))
                    RichMessageBody(msg.contentType, text) -> Unit
                    // Plain text gets clickable links, and a preview line is added for the first
                    // URL found.
                    text.isNotEmpty() -> { Text(linkedText(text, onOpenLink)); firstUrlOf(text)?.let { LinkPreviewLine(it) } }
                }
                MessageAttachments(msg, onView = onOpenAttachment, onOpenFile = onOpenFile, onSave = onSave)
                if (msg.reactions.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        msg.reactions.forEach { r ->
                            val mine = meUserId in r.userIds
                            Text(
                                r.emoji + " " + r.count,
                                color = if (mine) scheme.primary else scheme.onSurfaceVariant,
                                modifier = Modifier.clickable { onReact(r.emoji) },
                            )
                        }
                    }
                }
                Row {
                    // The edit mark is hidden on deleted messages even if they were edited
                    // earlier.
                    val edited = if (msg.lastEditedAt != null && !deleted) "✎ " else ""
                    Text(edited + fmtBubbleTime(msg.sentAt), style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant)
                    // An echo whose send has ended (PendingUploadStore holds it only while sending) failed.
                    val failed = msg.isLocalEcho() && msg.id !in pending && !LocalEchoStore.get(msg.id).isNullOrEmpty()
                    // Ticks are shown only on my own messages that have not failed.
                    if (isMine && !failed) DeliveryTicks(msg.delivery, msg.isLocalEcho())
                    if (failed) {
                        Text(stringResource(R.string.common_retry), Modifier.clickable { onRetry(msg.id) }.padding(start = 8.dp),
                            style = MaterialTheme.typography.labelSmall, color = scheme.error)
                    }
                }
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                val react = stringResource(R.string.chat_msg_action_react)
                Row(Modifier.padding(horizontal = 8.dp).semantics { contentDescription = react }) {
                    QUICK_REACTIONS.forEach { e ->
                        Box(Modifier.clickable { onReact(e); menu = false }.padding(6.dp)) { with(QuickReactRowContent(e)) { this@Row.invoke() } }
                    }
                }
                // Every menu entry closes the menu before running its action.
                val item = @Composable { label: Int, action: () -> Unit ->
                    DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { menu = false; action() })
                }
                // A deleted message offers only delete for me and select. Copy and forward need
                // decodable text, forward also needs forwarding allowed, and edit and delete for
                // everyone need my own message that is no longer a local echo.
                if (!deleted) {
                    item(R.string.chat_msg_action_reply, onReply)
                    if (text != null) item(R.string.chat_msg_action_copy, onCopy)
                    if (text != null && !msg.doNotForward) item(R.string.chat_msg_action_forward, onForward)
                    if (isMine && text != null && !msg.isLocalEcho()) item(R.string.chat_msg_action_edit, onEdit)
                    if (isMine && !msg.isLocalEcho()) item(R.string.chat_msg_action_delete_for_all, onDelete)
                    msg.attachments.forEach { a ->
                        item(when { a.contentType.startsWith("image/") -> R.string.chat_msg_action_save_image
                            a.contentType.startsWith("video/") -> R.string.chat_msg_action_save_video
                            else -> R.string.chat_msg_action_save_file }) { onSave(a) }
                    }
                }
                item(R.string.chat_msg_action_delete_for_me, onHide)
                item(R.string.chat_msg_action_select, onSelectMessage)
            }
        }
    }
}

/** The other form of one message row, drawn by [MessageBubble]. */
@Composable
internal fun ConversationMessage(
    message: MessageDTO, isOwn: Boolean, isSelected: Boolean, selectionMode: Boolean, isLastInGroup: Boolean,
    messagesRepository: MessagesRepository, member: MemberDTO?, replyTo: MessageDTO?, replyMember: MemberDTO?, text: String?,
    onAttachmentClick: (String, String) -> Unit, onLongPress: () -> Unit, onSelect: () -> Unit, onReply: () -> Unit,
    onCopy: () -> Unit, onDelete: () -> Unit, onNicknameClick: (MemberDTO?) -> Unit, onHide: () -> Unit,
    onReplyClick: (MessageDTO) -> Unit, onRetry: (String) -> Unit, showTime: Boolean, showAvatar: Boolean,
    onEdit: () -> Unit, onForward: () -> Unit, onOpenLink: (String) -> Unit,
) = MessageBubble(
    message, isOwn, true, false, showAvatar, messagesRepository, member, replyTo, replyMember, null,
    { onAttachmentClick(it.id, it.contentType) }, onEdit, onHide, onDelete, {}, onForward, onReply, onCopy, {}, {},
    selectionMode, isSelected, onSelect, onLongPress, onNicknameClick, onReplyClick, onRetry, onOpenLink,
)
