package io.dortanor.app.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import io.dortanor.app.net.AttachmentSummaryDTO

// Maps a grid position to the caller's span for the item at that position.
class PhotosPaneGridSpan(
    private val callerSpan: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val objects: List<AttachmentSummaryDTO>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside objects throws. The scope is passed on unchanged so the caller can size
        // the span from it.
        return callerSpan(scope, objects[index])
    }
}
