/*
 * Draws one theme catalog entry as a full-width card with a title cut to two lines. Everyone gets
 * View and Share. Admins also see a Public or Hidden label, Rename, a visibility toggle whose text
 * names the opposite of the current state, and Delete in the error colour. The card changes
 * nothing itself; every action is reported through a callback.
 */
package io.dortanor.app.ui.theme.custom.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.dortanor.app.R
import io.dortanor.app.net.ThemeCatalogEntryDTO

/** One catalog entry: name, view/share for everyone, rename/visibility/delete for admins. */
@Composable
internal fun GalleryCard(
    dto: ThemeCatalogEntryDTO,
    isAdmin: Boolean,
    onView: () -> Unit,
    onShare: () -> Unit,
    onRename: () -> Unit,
    onTogglePublic: () -> Unit,
    onDelete: () -> Unit,
) {
    // Both the card surface and the View button call onView, so a tap anywhere outside the other
    // buttons opens the entry.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onView)) {
        Column(Modifier.padding(12.dp)) {
            Text(
                text = dto.name,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (isAdmin) {
                Text(
                    text = if (dto.isPublic) "Public" else "Hidden",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = onView) { Text("View") }
            // Share is the only label taken from string resources; every other label is a literal
            // English string.
            TextButton(onClick = onShare) { Text(stringResource(R.string.common_share)) }
            if (isAdmin) {
                TextButton(onClick = onRename) { Text("Rename") }
                TextButton(onClick = onTogglePublic) { Text(if (dto.isPublic) "Make hidden" else "Make public") }
                TextButton(onClick = onDelete) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
