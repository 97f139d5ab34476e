/*
 * Click handler that only sets viewingState to its entry; given the gallery's viewing state, that
 * opens the preview dialog.
 */
package io.dortanor.app.ui.theme.custom.editor

import androidx.compose.runtime.MutableState
import io.dortanor.app.net.ThemeCatalogEntryDTO

/** Opens the view dialog for [dto]. */
class ThemeGalleryViewAction(
    private val dto: ThemeCatalogEntryDTO,
    private val viewingState: MutableState<ThemeCatalogEntryDTO?>,
) : () -> Unit {
    override fun invoke() {
        viewingState.value = dto
    }
}
