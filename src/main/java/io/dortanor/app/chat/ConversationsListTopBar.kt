/*
 * Builds the conversation list's top app bar from state the caller owns. The chips flip the two
 * visibility flags in place through their MutableState objects. The drawer opens through a
 * coroutine on the given scope, because DrawerState.open suspends. The actions area reads
 * PrivateChatsPreference and UnreadTracker directly, so those shared objects, not parameters,
 * decide whether the hide button appears and where the bell leads.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.dortanor.app.R
import io.dortanor.app.privacy.PrivateChatsPreference
import io.dortanor.app.push.NotificationBell
import io.dortanor.app.push.UnreadTracker
import kotlinx.coroutines.launch

/**
 * Top-bar списка бесед. Title — заголовок + два чипа-фильтра видимости
 * (DMs / Channels), каждый переключает свой флаг.
 * hamburger — открывает drawer.
 * Bell — tap открывает первый unread conversation, если он есть.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun ConversationsListTopBar(
    showDms: androidx.compose.runtime.MutableState<Boolean>,
    showChannels: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    drawerState: androidx.compose.material3.DrawerState,
    onOpenConversation: (String) -> Unit,
) {
    // Window insets are set to zero, so the bar itself adds no system-bar padding.
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.conv_list_title),
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(12.dp))
                // Toggling negates the flag's current value and ignores whatever the chip reports,
                // so a true flag always becomes false and the reverse.
                InboxFilterChip(
                    checked = showDms.value,
                    onCheckedChange = { showDms.value = !showDms.value },
                    label = stringResource(R.string.filter_chip_dms),
                )
                Spacer(Modifier.width(6.dp))
                // The channels flag toggles the same way, independently of the DMs flag, so both
                // filters can be off at once.
                InboxFilterChip(
                    checked = showChannels.value,
                    onCheckedChange = { showChannels.value = !showChannels.value },
                    label = stringResource(R.string.filter_chip_channels),
                )
            }
        },
        navigationIcon = {
            IconButton(
                onClick = {
                    scope.launch { drawerState.open() }
                },
            ) {
                Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.menu_nav_label))
            }
        },
        actions = {
            // While private chats are listed, this hides them again.
            val privateHidden by PrivateChatsPreference.effectivePrivateHidden.collectAsState()
            val privateIds by PrivateChatsPreference.ids.collectAsState()
            if (!privateHidden && privateIds.isNotEmpty()) {
                // Both values are collected as state, so the button appears or disappears as they
                // change. For example, with private chats not hidden and two ids the button shows,
                // but with an empty id set nothing is shown.
                IconButton(onClick = { PrivateChatsPreference.toggleHidden() }) {
                    Icon(Icons.Filled.VisibilityOff, contentDescription = stringResource(R.string.hidden_card_title))
                }
            }
            NotificationBell {
                // Без непрочитанных бесед tap ничего не делает.
                val first = UnreadTracker.unread.value.firstOrNull()
                // The unread list is read at tap time rather than collected, so its changes do not
                // recompose the bar; with unread [a, b], a tap opens a.
                if (first != null) onOpenConversation(first)
            }
        },
        windowInsets = WindowInsets(0, 0, 0, 0),
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}
