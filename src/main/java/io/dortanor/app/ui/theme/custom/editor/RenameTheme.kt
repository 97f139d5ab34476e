/*
 * Sends a rename patch for the target's id, then calls reload with the same states. The reload
 * runs after every attempt.
 */
package io.dortanor.app.ui.theme.custom.editor

import androidx.compose.runtime.MutableState
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.ThemeCatalogEntryDTO
import io.dortanor.app.net.ThemeCatalogPatchRequest

internal suspend fun renameTheme(
    target: ThemeCatalogEntryDTO,
    newName: String,
    error: MutableState<String?>,
    entries: MutableState<List<ThemeCatalogEntryDTO>?>
) {
    // runCatching discards the outcome, so a thrown network error stops neither the function nor
    // the reload that follows.
    runCatching {
        NetworkModule.api.patchThemeCatalog(
            target.id,
            ThemeCatalogPatchRequest(newName)
        )
    }
    reload(error, entries)
}
