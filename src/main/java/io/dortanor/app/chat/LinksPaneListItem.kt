/*
 * Renders one tappable row of a links list from a list of string pairs. The class is itself a
 * composable function of (LazyItemScope, Int), so a lazy list can pass an instance straight in as
 * its item content. The list then calls it once per position, and that position selects the pair
 * to show. The scope argument is not used.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// One row of the links pane: shows the URL (second half of the pair)
// and hands it to `openUrl` when tapped.
internal class LinksPaneListItem(
    private val items: List<Pair<String, String>>,
    private val openUrl: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index is in 0 until items.size, so the list's
        // item count must match items.size.
        val pair = items[index]
        val url = pair.second
        // Clip comes before background and clickable, so both the fill and the touch ripple follow
        // the 8dp rounded corners. Padding comes last, so the 10dp inset lies inside the clickable
        // area and the whole row responds to taps.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surface)
                .clickable(onClick = { openUrl(url) })
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Link,
                // decorative; the URL text beside it says what the row is.
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // Long URLs are cut after two lines. The 10dp start padding keeps the text clear of
            // the 24dp icon.
            Text(
                text = url,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                modifier = Modifier.padding(start = 10.dp)
            )
        }
    }
}
