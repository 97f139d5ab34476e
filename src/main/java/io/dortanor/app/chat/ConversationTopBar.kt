/*
 * Renders the conversation screen's top bar as either a bulk-selection toolbar or a header row,
 * picked by the selectionMode flag fixed at construction. The bar shares state with its caller
 * through State and MutableState holders. It reads messages, members and the conversation, and it
 * writes the selection, search text, search flag and dialog flags back for the screen to observe.
 * Selection actions work on the messages whose ids are in selectedIds and then empty the
 * selection. The header derives its title and avatar from the conversation kind and the first
 * member who is not the current user, and it offers navigation, search, calls and a notification
 * bell.
 */
package io.dortanor.app.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.dortanor.app.R
import io.dortanor.app.call.CallMedia
import io.dortanor.app.call.CallRepository
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.MemberDTO
import io.dortanor.app.net.MessageDTO
import io.dortanor.app.profile.Avatar
import io.dortanor.app.profile.initialsOf
import io.dortanor.app.push.NotificationBell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top bar content of the conversation screen: the selection toolbar or the header row.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
internal class ConversationTopBar(private val selectionMode: Boolean, private val localContext: Context, private val vm: ConversationViewModel, private val members: State<List<MemberDTO>>, private val scope: CoroutineScope, private val onOpenDirectInfo: () -> Unit, private val onOpenGroupSettings: () -> Unit, private val messages: State<List<MessageDTO>>, private val selectedIds: MutableState<Set<String>>, private val showBulkDeleteChooser: MutableState<Boolean>, private val conv: State<ConversationDTO?>, private val showHeaderActions: MutableState<Boolean>, private val onBack: () -> Unit, private val conversationId: String, private val searching: MutableState<Boolean>, private val searchQuery: MutableState<String>) {
    /**
     * Callers invoke the instance like a function inside composition. Reading the holders' value
     * properties here subscribes this bar to recomposition when they change.
     */
    @Composable
    operator fun invoke() {
        // selectionMode is a plain constructor value, not state, so switching between toolbar and
        // header needs the caller to pass a different instance.
        if (selectionMode) {
            // Bulk action bar.
            val selectedMessages = messages.value.filter { selectedIds.value.contains(it.id) }
            // The actions use the selectedMessages list captured in this composition, then clear
            // the selection. Delete clears it right away without waiting for the launched job to
            // finish.
            SelectionToolbar(
                count = selectedIds.value.size,
                onClear = { selectedIds.value = emptySet() },
                onCopy = {
                copyManyMessages(localContext, vm.decoder, members.value, selectedMessages)
                selectedIds.value = emptySet()
            },
                onDelete = {
                scope.launch { bulkDeleteJob(localContext, selectedMessages) }
                selectedIds.value = emptySet()
            },
                onDeleteChooser = { showBulkDeleteChooser.value = true },
                onDownload = {
                scope.launch { saveSelectedAttachments(localContext, selectedMessages) }
                selectedIds.value = emptySet()
            }
            )
        } else {
            // Standard App Bar.
            val c = conv.value
            // Any other kind, including a null conversation, takes the group path for the title,
            // avatar, subtitle, click routing and hidden call buttons.
            val isDirect = c?.kind == "direct"
            // This is the first member whose userId differs from vm.meUserId, and it is null when
            // members is empty or holds only the current user. It is read only on the direct
            // paths.
            val peer = members.value.firstOrNull { it.userId != vm.meUserId }
            // The placeholder is the last fallback for the title on both branches.
            var headerTitle = stringResource(R.string.chat_header_placeholder)
            val peerId: String?
            if (isDirect) {
                peerId = peer?.userId
                val conversation = conv.value
                // The fallback passed to displayNameOf is the peer's displayName, else the
                // conversation's displayName, else the placeholder. For example, a null peer with
                // a conversation named "Team" calls displayNameOf(null, "Team").
                headerTitle = displayNameOf(peerId, peer?.displayName ?: if (conversation != null) conversation.displayName else headerTitle)
            } else {
                headerTitle = conv.value?.displayName ?: headerTitle
            }
            // Tapping anywhere on the row routes by isDirect to direct info or group settings. A
            // long press only sets showHeaderActions, so the caller decides what to show.
            Row(
                modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .combinedClickable(
                    onClick = {
                    if (isDirect) {
                        onOpenDirectInfo()
                    } else {
                        onOpenGroupSettings()
                    }
                },
                    onLongClick = { showHeaderActions.value = true }
                )
                .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While searching, the row holds only the field and the close button. Back,
                // avatar, title, calls and bell are hidden until search ends.
                if (searching.value) {
                    // Each keystroke is written straight into searchQuery. weight(1f) lets the
                    // field take all the width the close button leaves.
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        singleLine = true,
                        placeholder = {  },
                        modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp),
                        shape = RoundedCornerShape(12.dp)
                    )
                    // Closing search also clears the query, so the next search starts from an
                    // empty field.
                    IconButton(onClick = {
                    searching.value = false
                    searchQuery.value = ""
                }) { Text("✕", fontSize = 18.sp) }
                } else {
                    // The back button hands navigation to the caller through onBack.
                    IconButton(onClick = onBack) { Text("‹", fontSize = 28.sp) }
                    if (isDirect && peer != null) {
                        Avatar(
                            attachmentId = peer.avatarId,
                            fallbackInitials = initialsOf(peer.firstName, peer.lastName, peer.displayName),
                            size = 36.dp,
                            modifier = Modifier
                            .padding(start = 4.dp, end = 8.dp)
                            .clickable { onOpenDirectInfo() }
                        )
                    } else {
                        // A group avatar shows the first character of the trimmed name,
                        // uppercased, so " design" gives "D". A null or blank name falls back to
                        // "#".
                        val initials = (conv.value?.displayName ?: "").trim().take(1).uppercase()
                        Avatar(
                            attachmentId = null,
                            fallbackInitials = if (initials.isBlank()) "#" else initials,
                            size = 36.dp,
                            modifier = Modifier
                            .padding(start = 4.dp, end = 8.dp)
                            .clickable { onOpenGroupSettings() }
                        )
                    }
                    // weight(1f) lets the title column absorb the free width, which pushes the
                    // call, bell and search buttons to the right edge. Its own click repeats the
                    // row's routing.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier
                        .weight(1f)
                        .clickable {
                        if (isDirect) {
                            onOpenDirectInfo()
                        } else {
                            onOpenGroupSettings()
                        }
                    }
                        .padding(vertical = 4.dp)
                    ) {
                        Text(text = headerTitle, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                        // The participant subtitle appears only for groups whose member list is
                        // not empty, so nothing shows while members are still empty.
                        if (!isDirect && members.value.isNotEmpty()) {
                            // With one member, the singular string is used. With, say, 5 members,
                            // the plural resource is formatted with 5.
                            val subtitle = if (members.value.size == 1) stringResource(R.string.chat_header_participants_one) else stringResource(R.string.chat_header_participants_many, members.value.size)
                            Text(text = subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // Call buttons appear only for direct conversations with a resolved peer.
                    // While members is empty, peer is null and no call button is drawn.
                    if (isDirect) {
                        peer?.let { p ->
                            IconButton(onClick = {
                                CallRepository.startOutgoing(
                                    conversationId = conversationId,
                                    peerUserId = p.userId,
                                    media = CallMedia.AUDIO,
                                    peerName = p.displayName,
                                    peerAvatarId = p.avatarId ?: ""
                                )
                            }) { Text("📞") }
                            // The video call matches the audio call in every argument except
                            // media. A missing avatarId is sent as an empty string in both.
                            IconButton(onClick = {
                                CallRepository.startOutgoing(
                                    conversationId = conversationId,
                                    peerUserId = p.userId,
                                    media = CallMedia.VIDEO,
                                    peerName = p.displayName,
                                    peerAvatarId = p.avatarId ?: ""
                                )
                            }) { Text("🎥") }
                        }
                    }
                    // The bell's click runs onBack, the same action as the back button.
                    NotificationBell(onClick = {
                    onBack()
                })
                    // Setting searching swaps this row to the search field branch on the next
                    // recomposition.
                    IconButton(onClick = { searching.value = true }) { Text("🔍") }
                }
            }
        }
    }

}
