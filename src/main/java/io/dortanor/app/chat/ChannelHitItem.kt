/*
 * Renders one channel search hit as a clickable row. ChannelHitItem takes items[index] and
 * remembers a callback that calls globalVm.subscribeAndOpen with the hit's id, then forwards the
 * id it gets back to onOpenChannel. ChannelHitRow only draws the row and calls that callback when
 * clicked.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.dortanor.app.R

/**
 * Channel-hit row: subscribes to the channel, then opens it with the
 * id handed back by the view model.
 */
internal class ChannelHitItem(
    private val items: List<GlobalSearchViewModel.ChannelHit>,
    private val globalVm: GlobalSearchViewModel,
    private val onOpenChannel: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val hit = items[index]
        // Navigation uses the id that subscribeAndOpen passes back, not hit.id directly.
        val onOpen = remember(globalVm, hit, onOpenChannel) {
            { globalVm.subscribeAndOpen(hit.id) { id: String -> onOpenChannel(id) } }
        }
        ChannelHitRow(hit, onOpen)
    }
}

@Composable
internal fun ChannelHitRow(hit: GlobalSearchViewModel.ChannelHit, onOpen: () -> Unit) {
    // Tapping anywhere on the row runs the same callback as the button at its end.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the width left over after the button, so the button
        // sits at the row's end.
        Column(Modifier.weight(1f)) {
            Text(hit.displayName, style = MaterialTheme.typography.titleSmall)
            // A blank or whitespace-only description is left out, so the row then shows only the
            // name.
            if (hit.description.isNotBlank()) Text(hit.description, style = MaterialTheme.typography.bodySmall)
        }
        // The join button calls onOpen too, so joining and opening always happen together.
        TextButton(onClick = onOpen) { Text(stringResource(R.string.search_channel_join_action)) }
    }
}
