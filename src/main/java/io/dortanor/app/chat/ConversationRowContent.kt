/*
 * Builds the item content for a lazy list of conversations, where each index draws one row with an
 * avatar, the conversation's name and an optional one-line last-message preview. The returned
 * lambda keeps the given items list and previews state, so every index passed to it must lie
 * within that list. A tap passes the row's conversation to onOpenConversation, and a long press
 * passes it to onLongPress, which does nothing unless a handler is supplied. Preview lines come
 * from the shared previews map, looked up by conversation id.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.dortanor.app.R
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.profile.Avatar
import io.dortanor.app.profile.initialsOf
import java.util.Locale

@OptIn(ExperimentalFoundationApi::class)
internal fun ConversationRowContent(
    items: List<ConversationDTO>,
    onOpenConversation: (ConversationDTO) -> Unit,
    previews: State<Map<String, ConversationsListViewModel.LastMessagePreview>>,
    onLongPress: (ConversationDTO) -> Unit = {},
): @Composable LazyItemScope.(index: Int) -> Unit {
    // items[index] throws if the index is outside the list the lambda was built with.
    return { index: Int ->
        val item = items[index]
        // A conversation with exactly one other member shows that member's avatar
        val single = item.otherMembers.singleOrNull()

        // remember keeps the same click lambda while onOpenConversation and item are unchanged, so
        // recomposition does not hand clickable a new callback.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = remember(onOpenConversation, item) { { onOpenConversation(item) } }, onLongClick = { onLongPress(item) })
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Zero members, or two or more, fall through to a one-letter avatar built from the
            // conversation name.
            if (single != null) {
                Avatar(
                    attachmentId = single.avatarId,
                    fallbackInitials = initialsOf(single.firstName, single.lastName, single.displayName),
                    size = 40.dp,
                )
            } else {
                // For example, "  team chat" trims to "team chat" and shows "T"; a blank name
                // leaves an empty letter, so "#" is shown instead.
                val t = item.displayName.trim()
                // Locale.ROOT makes the uppercase letter the same on every device locale.
                val tFirst = t.take(1).uppercase(Locale.ROOT)
                Avatar(attachmentId = null, fallbackInitials = tFirst.ifBlank { "#" }, size = 40.dp)
            }

            Spacer(Modifier.size(10.dp))

            // weight(1f) gives the text column all the row width left after the avatar and spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp),
            ) {
                // A blank name shows the localized placeholder string instead of an empty title.
                Text(
                    text = item.displayName.ifBlank { stringResource(R.string.conv_list_unnamed) },
                    style = MaterialTheme.typography.titleSmall,
                )

                val id = item.id
                // Reading previews.value here recomposes the row when previews change; a missing entry
                // or blank text shows no preview line.
                val p = previews.value[id]
                val previewText = p?.text?.takeUnless { it.isBlank() } ?: ""
                if (previewText.isNotBlank()) {
                    // With maxLines = 1, text beyond one line is clipped, so each row stays the
                    // same height.
                    Text(
                        text = previewText,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
