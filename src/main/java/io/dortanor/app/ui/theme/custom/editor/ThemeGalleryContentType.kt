/*
 * Turns a per-entry content-type function into an index-based one; an index outside items throws.
 */
package io.dortanor.app.ui.theme.custom.editor

import io.dortanor.app.net.ThemeCatalogEntryDTO

class ThemeGalleryContentType(
    private val contentType: (ThemeCatalogEntryDTO) -> Any?,
    private val items: List<ThemeCatalogEntryDTO>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
