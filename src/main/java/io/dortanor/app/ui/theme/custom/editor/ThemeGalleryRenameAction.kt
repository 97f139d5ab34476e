/*
 * Click handler that only sets renameTargetState to its entry; given the gallery screen's
 * renameTarget, that opens the rename dialog.
 */
package io.dortanor.app.ui.theme.custom.editor

import androidx.compose.runtime.MutableState
import io.dortanor.app.net.ThemeCatalogEntryDTO

/** Opens the rename dialog for [dto]. */
class ThemeGalleryRenameAction(
    private val dto: ThemeCatalogEntryDTO,
    private val renameTargetState: MutableState<ThemeCatalogEntryDTO?>,
) : () -> Unit {
    override fun invoke() {
        renameTargetState.value = dto
    }
}
