package io.dortanor.app.push

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import io.dortanor.app.R

/** Bell with the number of conversations holding unread messages. */
@Composable
fun NotificationBell(onClick: () -> Unit) {
    val unread by UnreadTracker.unread.collectAsState()
    IconButton(onClick = onClick) {
        val unreadLabel = stringResource(R.string.notif_bell_unread)
        BadgedBox(badge = { if (unread.isNotEmpty()) Badge(Modifier.semantics { contentDescription = unreadLabel }) { Text(unread.size.toString()) } }) {
            Icon(Icons.Filled.Notifications, contentDescription = stringResource(R.string.notif_bell_description))
        }
    }
}
