/*
 * Renders one row of the chat message list: a day separator when the local day changes, then a
 * message bubble wired to edit, hide, delete, react, forward, reply, copy, select and attachment
 * callbacks. The row object holds the list data, view model and shared mutable UI state, and
 * invoke is called per index from a lazy item scope. Run and day boundaries come from comparing
 * each message with its predecessor. Each callback is cached in the composition by rememberGrouped
 * and rebuilt only when the inputs its check names change.
 */
package io.dortanor.app.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalUriHandler
import io.dortanor.app.net.AttachmentSummaryDTO
import io.dortanor.app.net.MemberDTO
import io.dortanor.app.net.MessageDTO
import io.dortanor.app.ui.theme.ChatLayout
import kotlinx.coroutines.CoroutineScope

// Keeps a value in the composition inside its own replace group and rebuilds it
// only when invalidated() reports a changed key or nothing was stored yet.
private inline fun <T> Composer.rememberGrouped(
    groupKey: Int,
    invalidated: () -> Boolean,
    create: () -> T,
): T {
    startReplaceGroup(groupKey)
    // invalidated() runs inside the group and before rememberedValue(), so any changed() slots it
    // uses come first in this group on every composition.
    val invalid = invalidated()
    var value = rememberedValue()
    // Composer.Empty means nothing is stored yet, which is the case on this group's first
    // composition.
    if (invalid || value === Composer.Empty) {
        value = create()
        updateRememberedValue(value)
    }
    endReplaceGroup()
    @Suppress("UNCHECKED_CAST")
    return value as T
}

/**
 * chatLayout and selectedIds are read during composition, so changes to their values recompose the
 * row.
 */
class MessageListItem(
    private val items: List<MessageDTO>,
    private val visibleMessages: List<MessageDTO>,
    private val vm: ConversationViewModel,
    private val isGroup: Boolean,
    private val memberById: Map<String, MemberDTO>,
    private val selectionMode: Boolean,
    private val localContext: Context,
    private val coroutineScope: CoroutineScope,
    private val messageById: Map<String, MessageDTO>,
    private val chatLayout: State<ChatLayout>,
    private val viewingAttachment: MutableState<AttachmentSummaryDTO?>,
    private val forwardTarget: MutableState<MessageDTO?>,
    private val selectedIds: MutableState<Set<String>>,
    private val nicknameTarget: MutableState<MemberDTO?>,
    private val onReplyClick: (MessageDTO) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val composer = currentComposer
        val uriHandler = LocalUriHandler.current
        val msg = items[index]
        composer.startReplaceGroup(115914084)
        // A reply whose target id is missing from messageById gets a null replyTo, and so a null
        // replyToMember too.
        val replyTo = msg.replyToMessageId?.let { messageById[it] }
        // prev comes from visibleMessages, so index 0 has no predecessor and starts both a run and
        // a day. Example: same sender, no reply, 300 seconds apart is not above 5 * 60 and
        // continues the run; 301 seconds starts a new one.
        val prev = visibleMessages.getOrNull(index - 1)
        // A new run starts on a sender change, a reply, or a gap of more than five minutes.
        val firstOfRun =
            prev == null ||
                prev.senderUserId != msg.senderUserId ||
                msg.replyToMessageId != null ||
                sentAtDeltaSeconds(prev.sentAt, msg.sentAt) > 5 * 60L
        val dateChanged = prev == null || localDayOf(prev.sentAt) != localDayOf(msg.sentAt)
        // The separator has its own group, so showing or hiding it does not shift the slots of the
        // bubble after it.
        composer.startReplaceGroup(-966065543)
        if (dateChanged) {
            DaySeparator(dateIso = msg.sentAt)
        }
        composer.endReplaceGroup()
        // Checks join changed() calls with the non-short-circuiting or, so every check runs and
        // the slot count stays fixed whichever one reports a change.
        MessageBubble(
            msg = msg,
            isMine = msg.senderUserId == vm.meUserId,
            isGroup = isGroup,
            stackedLayout = chatLayout.value == ChatLayout.Stacked,
            isFirstOfRun = firstOfRun,
            decoder = vm.decoder,
            senderMember = memberById[msg.senderUserId],
            replyToMsg = replyTo,
            replyToMember = replyTo?.let { memberById[it.senderUserId] },
            meUserId = vm.meUserId,
            onOpenAttachment = composer.rememberGrouped(-966042789, { composer.changed(selectionMode) }) {
                ToggleAttachmentSelection(
                    selectionMode = selectionMode,
                    viewingAttachment = viewingAttachment
                )
            },
            onEdit = composer.rememberGrouped(
                -966032002,
                { composer.changedInstance(vm) or composer.changed(msg) }
            ) { EditAction(vm = vm, msg = msg) },
            onHide = composer.rememberGrouped(
                -966029863,
                { composer.changedInstance(localContext) or composer.changed(msg) }
            ) { HideMessageAction(localContext = localContext, msg = msg) },
            onDelete = composer.rememberGrouped(
                -966027112,
                { composer.changedInstance(vm) or composer.changed(msg) }
            ) { DeleteMessageAction(vm = vm, msg = msg) },
            onReact = composer.rememberGrouped(
                -966025417,
                { composer.changedInstance(vm) or composer.changed(msg) }
            ) { ToggleReactionAction(vm = vm, msg = msg) },
            onForward = composer.rememberGrouped(-966023655, { composer.changed(msg) }) {
                // Rebuilt only when msg changes by equality; forwardTarget comes from the
                // composition that built it.
                ForwardAction(msg = msg, forwardTarget = forwardTarget)
            },
            onReply = composer.rememberGrouped(
                -966021588,
                { composer.changedInstance(vm) or composer.changed(msg) }
            ) { ReplyAction(vm = vm, msg = msg) },
            onCopy = composer.rememberGrouped(
                -966019114,
                { composer.changedInstance(localContext) or composer.changedInstance(vm) or composer.changed(msg) }
            ) { CopyMessageAction(context = localContext, vm = vm, msg = msg) },
            onOpenFile = composer.rememberGrouped(
                -966016079,
                { composer.changedInstance(coroutineScope) or composer.changedInstance(localContext) }
            ) { OpenAttachmentHandler(scope = coroutineScope, localContext = localContext) },
            onSave = composer.rememberGrouped(
                -966011409,
                { composer.changedInstance(coroutineScope) or composer.changedInstance(localContext) }
            ) { SaveAttachmentHandler(scope = coroutineScope, localContext = localContext) },
            selectionMode = selectionMode,
            isSelected = selectedIds.value.contains(msg.id),
            onToggleSelected = composer.rememberGrouped(-966003039, { composer.changed(msg) }) {
                // Both selection handlers are keyed on msg alone and share the selectedIds holder
                // that also drives isSelected.
                ToggleMessageSelectionAction(selectedIds = selectedIds, msg = msg)
            },
            onSelectMessage = composer.rememberGrouped(-966000551, { composer.changed(msg) }) {
                SelectMessageAction(msg = msg, selectedIds = selectedIds)
            },
            onNickname = composer.rememberGrouped(-965993507, { false }) {
                // The check always returns false, so this handler is built once and then reused.
                NicknameTargetHandler(nicknameTarget = nicknameTarget)
            },
            onReplyClick = onReplyClick,
            onRetry = vm::retry,
            onOpenLink = { url -> runCatching { uriHandler.openUri(url) } },
        )
        // Closes the group opened before replyTo; start and end must stay paired.
        composer.endReplaceGroup()
    }
}
