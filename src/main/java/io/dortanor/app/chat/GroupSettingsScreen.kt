/*
 * Renders a scrolling settings page for one group conversation, driven by GroupSettingsViewModel.
 * The screen asks the model to load once per conversation id, then collects four flows
 * (conversation, members, busy, error) and redraws on every emission. User actions go back as
 * model calls: rename, addByLookup, remove for another member, and remove of the caller's own id
 * for leaving. The busy flag reaches the rename card, add card, member rows and leave button, so
 * their request buttons are disabled while a request runs. The private composables keep only local
 * field and chip state and report intent through callbacks; they never call the model themselves.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dortanor.app.R
import io.dortanor.app.net.MemberDTO
import io.dortanor.app.profile.Avatar
import io.dortanor.app.profile.initialsOf

/**
 * Group settings page. Shows the conversation name + participant count at the top, a
 * private-chat card for this conversation, a rename card, an add-members card (admin only),
 * a member roster (admins can remove non-self members), and a leave-group button.
 */
@Composable
fun GroupSettingsScreen(
    conversationId: String,
    onBack: () -> Unit,
    onLeft: () -> Unit,
    model: GroupSettingsViewModel = viewModel(),
) {
    // Keyed on conversationId, so load runs on first composition and again only when the id
    // changes, not on every recomposition; a new id cancels the previous effect before starting a
    // fresh load.
    LaunchedEffect(conversationId) { model.load(conversationId) }

    // Each flow becomes Compose state, so reading it here recomposes the screen on each emission;
    // conv can be null before load delivers it, which is why the name reads below fall back.
    val conv by model.conversation.collectAsState()
    val members by model.members.collectAsState()
    val busy by model.busy.collectAsState()
    val error by model.error.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title block — group name in big type, member count below.
        Text(
            text = conv?.displayName ?: stringResource(R.string.chat_header_placeholder),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.displayLarge,
        )
        Spacer(Modifier.height(4.dp))
        // The count comes from the members list size, not from the conversation: exactly one
        // member picks the singular string, and any other size, including 0 before members arrive,
        // uses the plural string with the number filled in.
        Text(
            text = if (members.size == 1) stringResource(R.string.group_participants_count_one)
            else stringResource(R.string.group_participants_count_many, members.size),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))

        // Only the id is passed here, not the busy flag.
        PrivateChatCard(conversationId = conversationId)
        Spacer(Modifier.height(20.dp))

        // A rename starts clean, as adding and removing do: an earlier error goes.
        RenameCard(current = conv?.displayName ?: "", busy = busy, onRename = { model.clearError(); model.rename(it) })
        Spacer(Modifier.height(20.dp))

        // When amAdmin is false the add card is not composed at all. The lookup passes an empty
        // completion lambda, so this screen does nothing on completion beyond what the collected
        // flows show.
        if (model.amAdmin) {
            AddMemberCard(busy = busy, onLookup = { method, key ->
                model.addByLookup(method, key) { }
            })
            Spacer(Modifier.height(20.dp))
        }

        Text(
            text = stringResource(R.string.new_conv_participants),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(8.dp))
        // Each row captures its own m.userId for removal. isMe is true only where the member's
        // userId equals meUserId, and it hides that row's Remove button.
        members.forEach { m ->
            MemberRow(
                dto = m,
                isMe = m.userId == model.meUserId,
                isAdmin = model.amAdmin,
                busy = busy,
                onRemove = { model.remove(m.userId) },
            )
            HorizontalDivider()
        }
        Spacer(Modifier.height(24.dp))

        // Leaving is a removal of the caller's own id, once confirmed. If meUserId is not yet known the
        // confirmation does nothing, and onLeft is only reached through remove's completion callback.
        var confirmLeave by remember { mutableStateOf(false) }
        // The confirm action clears confirmLeave before anything else, so the dialog closes even
        // when meUserId is null and no request is sent.
        if (confirmLeave) AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text(stringResource(R.string.group_leave_title)) },
            text = { Text(stringResource(R.string.group_leave_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmLeave = false
                    val me = model.meUserId ?: return@TextButton
                    model.remove(me) { onLeft() }
                }) { Text(stringResource(R.string.group_leave_btn)) }
            },
            dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text(stringResource(R.string.common_cancel)) } },
        )
        // This button only opens the confirmation. Disabling it while busy keeps a leave from
        // being started while another request is running.
        Button(
            onClick = { confirmLeave = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            shape = RoundedCornerShape(12.dp),
        ) { Text(stringResource(R.string.group_leave_btn), modifier = Modifier.padding(vertical = 4.dp)) }
        // The message shows only while the model's error is non-null and sits under the leave
        // button.
        error?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Text(text = msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(24.dp))
        TextButton(onClick = onBack) { Text(stringResource(R.string.chat_back_to_conversations)) }
    }
}

/**
 * One roster line: an avatar with initials as fallback, the name with a marker for the caller, an
 * optional subtitle, and a Remove button only when an admin is looking at someone other than
 * themselves.
 */
@Composable
private fun MemberRow(
    dto: MemberDTO,
    isMe: Boolean,
    isAdmin: Boolean,
    busy: Boolean,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            attachmentId = dto.avatarId,
            fallbackInitials = initialsOf(dto.firstName, dto.lastName, dto.displayName),
            size = 40.dp,
        )
        // Inside the Row this spacer takes 3% of the available width as a gap before the text
        // column, which weights 1f to take the rest.
        Spacer(Modifier.fillMaxWidth(0.03f))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = dto.displayName + if (isMe) "  (you)" else "",
                style = MaterialTheme.typography.bodyLarge,
            )
            // Only non-null parts are joined with " · ". The role is shown only when it is exactly
            // "admin", capitalised to "Admin"; email shows when not blank. Role "admin" with email
            // "x@y" gives "Admin · x@y"; role "member" with a blank email gives an empty subtitle,
            // and no Text is drawn.
            val subtitle = listOfNotNull(
                dto.role?.takeIf { it == "admin" }?.replaceFirstChar { it.uppercase() },
                dto.email.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (isAdmin && !isMe) {
            TextButton(onClick = onRemove, enabled = !busy) { Text("Remove") }
        }
    }
}

@Composable
private fun RenameCard(current: String, busy: Boolean, onRename: (String) -> Unit) {
    // Keyed on current, so when the loaded name arrives or changes after a save, the field resets
    // to it and any unsaved edit is dropped.
    var name by remember(current) { mutableStateOf(current) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Conversation name",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(128) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // Save is enabled only when not busy and the trimmed name is non-empty and differs
            // from current. With current "Team", typing " Team " trims to "Team" and stays
            // disabled. The callback gets the trimmed text.
            Button(
                onClick = { onRename(name.trim()) },
                modifier = Modifier.fillMaxWidth(),
                enabled =
                    !busy && name.trim()
                        .isNotEmpty() && name.trim() != current,
                shape = RoundedCornerShape(12.dp),
            ) { Text(if (busy) "Saving…" else "Save") }
        }
    }
}

@Composable
private fun AddMemberCard(busy: Boolean, onLookup: (LookupMethod, String) -> Unit) {
    // Method and key survive recompositions for as long as the card stays composed. Each chip
    // switches the method and clears key, so text typed for one lookup type is never sent as
    // another.
    var method by remember { mutableStateOf(LookupMethod.Email) }
    var key by remember { mutableStateOf("") }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Add participant",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = method == LookupMethod.Email,
                    onClick = { method = LookupMethod.Email; key = "" },
                    label = { Text("Email") },
                )
                FilterChip(
                    selected = method == LookupMethod.Phone,
                    onClick = { method = LookupMethod.Phone; key = "" },
                    label = { Text("Phone") },
                )
                FilterChip(
                    selected = method == LookupMethod.Username,
                    onClick = { method = LookupMethod.Username; key = "" },
                    label = { Text("Username") },
                )
            }
            // Both the label and the keyboard type follow the selected method; the phone entry is
            // free text with no parsing here.
            OutlinedTextField(
                value = key,
                onValueChange = { key = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                        when (method) {
                            LookupMethod.Email -> "Email address"
                            LookupMethod.Phone -> "Phone (any format)"
                            LookupMethod.Username -> "Username"
                        },
                    )
                },
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = when (method) {
                        LookupMethod.Email -> KeyboardType.Email
                        LookupMethod.Phone -> KeyboardType.Phone
                        LookupMethod.Username -> KeyboardType.Text
                    },
                ),
                singleLine = true,
            )
            // The key is passed as typed, without trimming, and the field is cleared right after
            // the callback returns, before the lookup's result is known. The button needs a
            // non-blank key and no request in flight.
            Button(
                onClick = { onLookup(method, key); key = "" },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && key.isNotBlank(),
                shape = RoundedCornerShape(12.dp),
            ) { Text(if (busy) "Inviting…" else "Add to group") }
        }
    }
}
