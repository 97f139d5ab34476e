/*
 * Renders one user search hit as a clickable row. UserHitItem takes items[index] and remembers a
 * callback that records the user on newConvVm with pickUser, then calls createDirect. The callback
 * given to createDirect passes the created conversation's id to onOpenConversation. UserHitRow
 * shows an avatar, the name, an optional @username and a label for how the hit matched.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.dortanor.app.R
import io.dortanor.app.profile.Avatar

/**
 * User-hit row: picking the user creates a direct conversation with
 * them and then opens it.
 */
internal class UserHitItem(
    private val items: List<GlobalSearchViewModel.UserHit>,
    private val newConvVm: NewConversationViewModel,
    private val onOpenConversation: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val hit = items[index]
        // The callback is rebuilt only when the view model, hit or open callback changes.
        val onPick = remember(newConvVm, hit, onOpenConversation) {
            {
                // pickUser runs first, so the user's id and name are handed to the view model
                // before createDirect is called.
                newConvVm.pickUser(hit.userId, hit.displayName)
                newConvVm.createDirect { conv -> onOpenConversation(conv.id) }
            }
        }
        UserHitRow(hit, onPick)
    }
}

@Composable
internal fun UserHitRow(hit: GlobalSearchViewModel.UserHit, onPick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar letter is the first character of the name, uppercased. For example "maria"
        // gives "M", and an empty name gives an empty string.
        Avatar(hit.avatarId, hit.displayName.take(1).uppercase(), size = 40.dp)
        Column(Modifier.padding(start = 12.dp)) {
            Text(hit.displayName, style = MaterialTheme.typography.titleSmall)
            // The handle line appears only when username is non-null. For example "lee" is shown
            // as "@lee".
            hit.username?.let { Text("@$it", style = MaterialTheme.typography.bodySmall) }
            // The three known match kinds each get their own label. Any other value falls back to
            // the name label.
            val match = when (hit.matchKind) {
                "email" -> R.string.search_match_email
                "phone" -> R.string.search_match_phone
                "username" -> R.string.search_match_username
                else -> R.string.search_match_name
            }
            // The label uses the theme's onSurfaceVariant color instead of the default text color.
            Text(stringResource(match), style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
