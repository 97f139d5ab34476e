/*
 * Turns a per-entry key function into an index-based one by reading items[index] first.
 */
package io.dortanor.app.ui.theme.custom.editor

import io.dortanor.app.net.ThemeCatalogEntryDTO

class ThemeGalleryItemKey(
    private val key: (ThemeCatalogEntryDTO) -> Any,
    private val items: List<ThemeCatalogEntryDTO>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
