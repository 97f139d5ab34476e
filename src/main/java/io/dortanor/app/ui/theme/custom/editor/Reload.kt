/*
 * Calls the catalog API once. Success clears any earlier error and stores the entries, while any
 * thrown failure sets the error text and leaves the entries unchanged.
 */
package io.dortanor.app.ui.theme.custom.editor

import androidx.compose.runtime.MutableState
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.ThemeCatalogEntryDTO

/** Fetches the catalog into [entries]; a failure is shown through [error]. */
internal suspend fun reload(
    error: MutableState<String?>,
    entries: MutableState<List<ThemeCatalogEntryDTO>?>
) {
    runCatching { NetworkModule.api.listThemeCatalog().entries }
        .onSuccess {
            error.value = null
            entries.value = it
        }
        .onFailure { error.value = "Couldn't load themes: ${it.message}" }
}
