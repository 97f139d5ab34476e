/*
 * Draws one cell of the theme gallery grid. It takes a grid index, looks up that catalog entry and
 * passes GalleryCard the entry, the admin flag and five click handlers. The delete handler only
 * stores the entry in deleteTargetState. The view and rename handlers are built from the entry
 * plus viewingState or renameTargetState. The visibility toggle calls the network on the supplied
 * scope and then runs reload with the error and entry-list states.
 */
package io.dortanor.app.ui.theme.custom.editor

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.ThemeCatalogEntryDTO
import io.dortanor.app.net.ThemeCatalogPatchRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ThemeGalleryItemContent(
    private val items: List<ThemeCatalogEntryDTO>,
    private val isAdmin: Boolean,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val viewingState: MutableState<ThemeCatalogEntryDTO?>,
    private val renameTargetState: MutableState<ThemeCatalogEntryDTO?>,
    private val errorState: MutableState<String?>,
    private val entriesState: MutableState<List<ThemeCatalogEntryDTO>?>,
    private val deleteTargetState: MutableState<ThemeCatalogEntryDTO?>,
) : @Composable
    (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        val dto = items[index]
        // Keying remember on the entry reuses the same handler objects across recompositions until
        // the entry at this index changes.
        val viewAction = remember(dto) { ThemeGalleryViewAction(dto, viewingState) }
        val shareAction = remember(dto, scope, ctx) { ThemeGalleryShareAction(scope, dto, ctx) }
        val renameAction = remember(dto) { ThemeGalleryRenameAction(dto, renameTargetState) }
        // Flips the entry's visibility, then reloads the list whether or not the request failed.
        val togglePublic =
            remember(dto, scope) {
                {
                    scope.launch {
                        // A failed patch is swallowed here, so reload still runs and refreshes the
                        // list.
                        runCatching {
                            NetworkModule.api.patchThemeCatalog(
                                dto.id,
                                ThemeCatalogPatchRequest(isPublic = !dto.isPublic),
                            )
                        }
                        reload(errorState, entriesState)
                    }
                    // Without this, the lambda would return the launched Job instead of Unit.
                    Unit
                }
            }
        val deleteAction = remember(dto) { { deleteTargetState.value = dto } }

        GalleryCard(
            dto,
            isAdmin,
            viewAction,
            shareAction,
            renameAction,
            togglePublic,
            deleteAction,
        )
    }
}
