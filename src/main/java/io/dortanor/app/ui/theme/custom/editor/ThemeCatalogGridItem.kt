/*
 * Renders one lazy-grid cell by building a ThemeGalleryItemContent and invoking it with this grid
 * item scope and the index.
 */
package io.dortanor.app.ui.theme.custom.editor

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.dortanor.app.net.ThemeCatalogEntryDTO
import kotlinx.coroutines.CoroutineScope

/** Grid cell for entry [index] of [entries], drawn by [ThemeGalleryItemContent]. */
@Composable
internal fun LazyGridItemScope.ThemeCatalogGridItem(
    entries: List<ThemeCatalogEntryDTO>,
    index: Int,
    isAdmin: Boolean,
    scope: CoroutineScope,
    context: Context,
    viewing: MutableState<ThemeCatalogEntryDTO?>,
    renameTarget: MutableState<ThemeCatalogEntryDTO?>,
    error: MutableState<String?>,
    entriesState: MutableState<List<ThemeCatalogEntryDTO>?>,
    deleteTarget: MutableState<ThemeCatalogEntryDTO?>,
) {
    // The content object is rebuilt only when entries, isAdmin, scope or context change. The state
    // holders are not keys, so the object keeps the holders it was first given until one of those
    // keys changes.
    val content = remember(entries, isAdmin, scope, context) {
        ThemeGalleryItemContent(
            entries, isAdmin, scope, context, viewing, renameTarget, error, entriesState, deleteTarget,
        )
    }
    content(this, index)
}
