/*
 * Shows the gallery body by picking a branch from the caller-owned error and entries states, which
 * it re-reads on every recomposition. An error wins over any list, null entries mean nothing has
 * arrived yet, and a non-empty list fills a two-column grid. Every grid cell gets the same
 * MutableState holders, so actions in ThemeCatalogGridItem write straight back into the state this
 * screen reads.
 */
package io.dortanor.app.ui.theme.custom.editor

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.dortanor.app.net.ThemeCatalogEntryDTO
import kotlinx.coroutines.CoroutineScope

// Body of the gallery screen: error text, loading spinner, empty hint or the theme grid.
@Composable
internal fun ThemeGalleryScreenContent(
    inner: PaddingValues,
    isAdmin: Boolean,
    scope: CoroutineScope,
    context: Context,
    error: MutableState<String?>,
    entries: MutableState<List<ThemeCatalogEntryDTO>?>,
    viewing: MutableState<ThemeCatalogEntryDTO?>,
    renameTarget: MutableState<ThemeCatalogEntryDTO?>,
    deleteTarget: MutableState<ThemeCatalogEntryDTO?>
) {
    Box(modifier = Modifier.fillMaxSize().padding(inner)) {
        // Reading .value here subscribes this composable, so any write to either state recomposes
        // it and re-picks the branch.
        val err = error.value
        val list = entries.value

        // Branch order matters: with err = "x" and two loaded entries, only "x" is shown, because
        // the error check comes first.
        when {
            err != null -> {
                Text(
                    text = err,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(24.dp)
                )
            }
            // Null and empty differ: null keeps the spinner up until a list is stored, while an
            // empty list falls through to the hint.
            list == null -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
            }
            list.isEmpty() -> {
                Text(
                    text = "No themes in the repository yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(24.dp)
                )
            }
            else -> {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The !! relies on entries still being non-null when the grid's content lambda
                    // runs.
                    val gridEntries = entries.value!!
                    // The id keys keep item identity across reloads, and LazyVerticalGrid requires
                    // them to be unique.
                    items(gridEntries.size, key = { gridEntries[it].id }) { idx ->
                        ThemeCatalogGridItem(
                            entries = gridEntries,
                            index = idx,
                            isAdmin = isAdmin,
                            scope = scope,
                            context = context,
                            viewing = viewing,
                            renameTarget = renameTarget,
                            error = error,
                            entriesState = entries,
                            deleteTarget = deleteTarget
                        )
                    }
                }
            }
        }
    }
}
