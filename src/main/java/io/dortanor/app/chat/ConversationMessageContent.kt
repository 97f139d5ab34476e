/*
 * Wraps one ConversationMessage call as an object. The constructor stores each of its twenty-five
 * arguments unchanged, and invoke passes them by name into ConversationMessage. Every field is
 * private and read-only, so the only thing a caller can do with an instance is invoke it during
 * composition. The class adds no state or logic of its own. Any change to ConversationMessage's
 * parameter list must therefore be made in both the constructor and the call below.
 */
package io.dortanor.app.chat

import androidx.compose.runtime.Composable
import io.dortanor.app.net.MemberDTO
import io.dortanor.app.net.MessageDTO

/**
 * Captures every argument of one ConversationMessage call so it can be rerun. All values are fixed at construction, so a new instance is needed to show changed
 * data.
 */
private class ConversationMessageContent(
    private val message: MessageDTO,
    private val isOwn: Boolean,
    private val isSelected: Boolean,
    private val selectionMode: Boolean,
    private val isLastInGroup: Boolean,
    private val messagesRepository: MessagesRepository,
    private val member: MemberDTO?,
    private val replyTo: MessageDTO?,
    private val replyMember: MemberDTO?,
    private val text: String?,
    private val onAttachmentClick: (String, String) -> Unit,
    private val onLongPress: () -> Unit,
    private val onSelect: () -> Unit,
    private val onReply: () -> Unit,
    private val onCopy: () -> Unit,
    private val onDelete: () -> Unit,
    private val onNicknameClick: (MemberDTO?) -> Unit,
    private val onHide: () -> Unit,
    private val onReplyClick: (MessageDTO) -> Unit,
    private val onRetry: (String) -> Unit,
    private val showTime: Boolean,
    private val showAvatar: Boolean,
    private val onEdit: () -> Unit,
    private val onForward: () -> Unit,
    private val onOpenLink: (String) -> Unit,
) {
    /**
     * invoke is an operator, so an instance is called like a function, as instance(). It must be
     * called from a composable context because ConversationMessage is composable.
     */
    @Composable
    operator fun invoke() {
        // Named arguments tie each field to the parameter with the same name, so reordering
        // ConversationMessage's parameters cannot silently swap two callbacks of the same type,
        // such as onReply and onCopy.
        ConversationMessage(
            message = message,
            isOwn = isOwn,
            isSelected = isSelected,
            selectionMode = selectionMode,
            isLastInGroup = isLastInGroup,
            messagesRepository = messagesRepository,
            member = member,
            replyTo = replyTo,
            replyMember = replyMember,
            text = text,
            onAttachmentClick = onAttachmentClick,
            onLongPress = onLongPress,
            onSelect = onSelect,
            onReply = onReply,
            onCopy = onCopy,
            onDelete = onDelete,
            onNicknameClick = onNicknameClick,
            onHide = onHide,
            onReplyClick = onReplyClick,
            onRetry = onRetry,
            showTime = showTime,
            showAvatar = showAvatar,
            onEdit = onEdit,
            onForward = onForward,
            onOpenLink = onOpenLink,
        )
    }
}
