/*
 * Draws a circular floating action button with a person-add icon; a tap goes straight to the
 * caller's onNewConversation callback, and the button keeps no state of its own.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.dortanor.app.R

/**
 * FAB — круглая кнопка создания новой беседы.
 */
@Composable
internal fun ConversationsListFab(onNewConversation: () -> Unit) {
    // The content description comes from a string resource, so screen readers can announce an
    // action that is shown only as an icon.
    FloatingActionButton(
        onClick = onNewConversation,
        shape = CircleShape,
        content = {
            Icon(
                Icons.Filled.PersonAdd,
                contentDescription = stringResource(R.string.conv_list_new_conversation),
            )
        },
    )
}
