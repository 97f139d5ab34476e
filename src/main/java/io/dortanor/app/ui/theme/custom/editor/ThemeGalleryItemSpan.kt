/*
 * Adapts a per-entry span function into an index-based span callback for a lazy grid. It looks up
 * items[index] and passes the span scope through unchanged.
 */
package io.dortanor.app.ui.theme.custom.editor

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import io.dortanor.app.net.ThemeCatalogEntryDTO

class ThemeGalleryItemSpan(
    private val span: (LazyGridItemSpanScope, ThemeCatalogEntryDTO) -> GridItemSpan,
    private val items: List<ThemeCatalogEntryDTO>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
