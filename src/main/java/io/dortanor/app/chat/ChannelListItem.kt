/*
 * Renders one row of a channel list for the channel at a given index. It picks a display name and
 * a subtitle, then lays out a placeholder avatar beside the two text lines. Tapping the row calls
 * onOpenChannel and long-pressing calls onLongPress, both with that same channel; onLongPress does
 * nothing by default. The instance keeps the list and the callbacks, and each call of invoke reads
 * items again.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.dortanor.app.R
import io.dortanor.app.net.ChannelDTO
import io.dortanor.app.profile.Avatar

/**
 * Item content for a lazy list: index is the row index and must lie within items, or items[index]
 * throws.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class ChannelListItem(
    private val items: List<ChannelDTO>,
    private val onLongPress: (ChannelDTO) -> Unit = {},
    private val onOpenChannel: (ChannelDTO) -> Unit,
) {
    // Because invoke is an operator, an instance can be called like a function with the item scope
    // and a row index.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                val ch = items[index]
                // A blank name, including one made only of whitespace such as "  ", falls back to
                // the unnamed-channel string.
                val name = ch.displayName.ifBlank { stringResource(R.string.conv_list_unnamed) }
                // Only a kind of exactly "org" (case-sensitive) gets the organisation subtitle;
                // any other value, such as "Org", gets the broadcast subtitle.
                val sub = if (ch.kind == "org") {
                    stringResource(R.string.channel_subtitle_org)
                } else {
                    stringResource(R.string.channel_subtitle_broadcast)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .combinedClickable(onLongClick = { onLongPress(ch) }, onClick = { onOpenChannel(ch) })
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The avatar gets no attachment id and "#" as its fallback initials, at 40 dp.
                    Avatar(
                        attachmentId = null,
                        fallbackInitials = "#",
                        size = 40.dp
                    )
                    Spacer(modifier = Modifier.size(10.dp))
                    // weight(1f) gives the text column all the width left after the avatar and the
                    // 10 dp spacer.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = name,
                            style = MaterialTheme.typography.titleSmall
                        )
                        // The subtitle is held to one line, while the name above has no line
                        // limit.
                        Text(
                            text = sub,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            
    }

}
