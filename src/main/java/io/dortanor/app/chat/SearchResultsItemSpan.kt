/*
 * Adapts a per-item span lambda to the index-based form a lazy grid uses, passing the span scope
 * through unchanged.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class SearchResultsItemSpan<T>(
    private val span: (LazyGridItemSpanScope, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(
        scope,
        items[index]
    )
}
