/*
 * Renders the info screen for a one-to-one conversation, using the same GroupSettingsViewModel
 * that drives group settings. The conversation id loads the view model's conversation, members,
 * busy and error flows, and the screen recomposes from those. The peer is the first member whose
 * userId differs from vm.meUserId, and most of the peer-specific UI is shown only when one exists.
 * Sharing runs in a local coroutine that looks up the peer's username over the network, then hands
 * a text invite to the system share sheet. Deleting goes through a confirmation dialog and then
 * asks the view model to remove the caller's own membership, calling onDeleted through its
 * callback.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dortanor.app.profile.Avatar
import io.dortanor.app.profile.initialsOf
import kotlinx.coroutines.launch

/** Info screen for 1:1 chats: profile photo + name + email, then an
 *  alarm-red "delete chat" action that removes the caller from the
 *  conversation. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun DirectChatInfoScreen(
    conversationId: String,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    vm: GroupSettingsViewModel = viewModel(),
) {
    // Keyed on conversationId, so the load runs once per id rather than on every recomposition,
    // and runs again if the screen is reused for another conversation.
    LaunchedEffect(conversationId) { vm.load(conversationId) }
    // Each collected flow triggers recomposition when it emits; until load finishes, members may
    // be empty and peer null, so the UI below falls back to placeholders.
    val conversation by vm.conversation.collectAsState()
    val members by vm.members.collectAsState()
    val busy by vm.busy.collectAsState()
    val error by vm.error.collectAsState()

    // The other member of a 1:1 — exclude the caller.
    val peer = members.firstOrNull { it.userId != vm.meUserId }
    // Plain remember keeps these flags across recompositions but not across configuration changes,
    // so an open dialog closes on rotation.
    var confirmDelete by remember { mutableStateOf(false) }
    // Long-press opens the local-nickname editor.
    var nicknameFor by remember { mutableStateOf<io.dortanor.app.net.MemberDTO?>(null) }
    // The nickname dialog stays composed while nicknameFor is non-null; dismissing it clears the
    // field, which removes the dialog.
    nicknameFor?.let { member ->
        ContactNicknameDialog(
            member = member,
            onDismiss = { nicknameFor = null },
        )
    }

    // verticalScroll comes before padding, so the 24dp inset sits inside the scrolling area and
    // scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Avatar + name + email ─────────────────────────────────────
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // With no peer yet, both avatarId and every name part are null, so the avatar falls
            // back to whatever initialsOf returns for nulls.
            Avatar(
                attachmentId = peer?.avatarId,
                fallbackInitials = initialsOf(peer?.firstName, peer?.lastName, peer?.displayName),
                size = 96.dp,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Yields to the local nickname (long-press).
        val namedPeer = displayNameOf(peer?.userId, peer?.displayName
            ?: conversation?.displayName ?: androidx.compose.ui.res.stringResource(io.dortanor.app.R.string.chat_header_placeholder))
        // The base name falls through peer displayName, then the conversation displayName, then
        // the placeholder string, and displayNameOf receives the peer's userId alongside it. The
        // long-press handler is attached only when a peer exists, and the empty onClick means a
        // plain tap does nothing.
        Text(
            namedPeer,
            style = MaterialTheme.typography.displayLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.fillMaxWidth().then(
                if (peer != null) Modifier.combinedClickable(
                    onClick = {},
                    onLongClick = { nicknameFor = peer },
                ) else Modifier,
            ),
        )
        // The hint is shown under the same condition as the long-press handler, so it never
        // advertises a gesture that isn't wired.
        if (peer != null) {
            Text(
                text = androidx.compose.ui.res.stringResource(
                        io.dortanor.app.R.string.direct_info_nickname_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Blank emails are hidden the same way as null ones.
        peer?.email?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // ── Share this contact ────────────────────────────────────────
        // Looks up the peer's username and shares a text invite through
        // the system share sheet (with the QR payload when a username is known).
        if (peer != null) {
            // The Context is captured here because the coroutine below needs it both for the share
            // intent and for the chooser title string.
            val ctx = androidx.compose.ui.platform.LocalContext.current
            // This scope is tied to the composition, so a share still in flight is cancelled if
            // this part of the screen leaves the composition.
            val scope = androidx.compose.runtime.rememberCoroutineScope()
            // sharing disables the button and also guards the click body, and shareError holds the
            // last share failure message for the text below.
            var sharing by remember { mutableStateOf(false) }
            var shareError by remember { mutableStateOf<String?>(null) }
            Spacer(Modifier.height(12.dp))
            androidx.compose.material3.TextButton(
                enabled = !sharing,
                onClick = {
                    if (!sharing) {
                        // The flag is set synchronously, before the coroutine starts, so a second
                        // tap in the same frame sees sharing as true and is ignored.
                        sharing = true
                        shareError = null
                        scope.launch {
                            // Any exception from the profile lookup becomes a null handle, which
                            // routes to the username-less invite instead of failing the share.
                            val handle = runCatching {
                                io.dortanor.app.net.NetworkModule.api
                                    .getUserProfile(peer.userId).username
                            }.getOrNull()
                            // Both null and blank display names become "this user".
                            val name = peer.displayName?.takeIf { it.isNotBlank() } ?: "this user"
                            // Without a username, fall back to a named invite
                            // (with the email when there is one).
                            val shared = if (!handle.isNullOrBlank()) {
                                // With displayName "Ana" and a known username, the text is "Add
                                // Ana on Dortanor: " followed by the QrExchange payload built from
                                // that username.
                                val payload = io.dortanor.app.profile.QrExchange.payloadFor(handle)
                                "Add $name on Dortanor: $payload"
                            } else {
                                // With no email, emailHint is the empty string and the text is
                                // just "Add Ana on Dortanor"; with email x it becomes "Add Ana on
                                // Dortanor (email: x)".
                                val emailHint = peer.email?.takeIf { it.isNotBlank() }
                                    ?.let { " (email: $it)" } ?: ""
                                "Add $name on Dortanor$emailHint"
                            }
                            // Only the share-sheet step reports errors to the user; a failed
                            // username lookup was already absorbed above. An exception without a
                            // message leaves shareError null, so nothing is shown.
                            runCatching {
                                io.dortanor.app.profile.QrExchange.shareText(
                                    ctx, shared,
                                    ctx.getString(io.dortanor.app.R.string.direct_info_share_chooser_title),
                                )
                            }.onFailure { e -> shareError = e.message }
                            // Reached after both the success and failure paths, which re-enables
                            // the button.
                            sharing = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(androidx.compose.ui.res.stringResource(io.dortanor.app.R.string.direct_info_share_contact)) }
            shareError?.let { msg ->
                Text(
                    text = msg,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        // ── Media shared in this chat ────────────────────────────────
        Text(
            androidx.compose.ui.res.stringResource(io.dortanor.app.R.string.direct_info_photos_title),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))
        // Media tabs and the private-chat card get only the conversation id and fetch their own
        // data.
        ChatMediaTabs(conversationId = conversationId)

        Spacer(Modifier.height(16.dp))

        // ── Private chat ──────────────────────────────────────────────
        PrivateChatCard(conversationId = conversationId)

        Spacer(Modifier.height(16.dp))

        // ── Alarm zone ────────────────────────────────────────────────
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    androidx.compose.ui.res.stringResource(io.dortanor.app.R.string.direct_info_delete_title),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    androidx.compose.ui.res.stringResource(io.dortanor.app.R.string.direct_info_delete_body),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Disabled while the view model reports busy. It only opens the confirmation
                // dialog; nothing is removed until the dialog is confirmed.
                OutlinedButton(
                    enabled = !busy,
                    onClick = { confirmDelete = true },
                    shape = RoundedCornerShape(12.dp),
                    colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(androidx.compose.ui.res.stringResource(io.dortanor.app.R.string.direct_info_delete_btn)) }
            }
        }

        // Shows the view model's error, such as one from load or remove, below the delete card.
        error?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = msg,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }

        Spacer(Modifier.height(24.dp))
        // Leaving the screen is left entirely to the caller's onBack.
        androidx.compose.material3.TextButton(onClick = onBack) { Text(androidx.compose.ui.res.stringResource(io.dortanor.app.R.string.common_back)) }
    }

    // The dialog is declared outside the scrolling Column, so it overlays the screen instead of
    // being laid out in it.
    if (confirmDelete) {
        // Used in the confirmation text whenever there is no peer or the peer has no display name.
        val fallbackName = androidx.compose.ui.res.stringResource(io.dortanor.app.R.string.direct_info_confirm_fallback)
        // Confirming closes the dialog first, then removes the caller's own userId from the
        // conversation, not the peer's. onDeleted runs only through the view model's callback, and
        // if meUserId is null the dialog closes and nothing is removed.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(androidx.compose.ui.res.stringResource(io.dortanor.app.R.string.direct_info_confirm_title)) },
            text = {
                Text(androidx.compose.ui.res.stringResource(
                    io.dortanor.app.R.string.direct_info_confirm_body,
                    peer?.displayName ?: fallbackName,
                ))
            },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    confirmDelete = false
                    val meId = vm.meUserId
                    if (meId != null) vm.remove(meId) { onDeleted() }
                }) { Text(androidx.compose.ui.res.stringResource(io.dortanor.app.R.string.common_delete)) }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { confirmDelete = false }) {
                    Text(androidx.compose.ui.res.stringResource(io.dortanor.app.R.string.common_cancel))
                }
            },
        )
    }
}
