/*
 * Renders the emoji at a grid index as an EmojiCell, with its pick handler kept across
 * recompositions.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SearchResultsEmojiItem(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        idx: Int,
    ) {
        val em = items[idx]
        // Keyed on onPick and the emoji, so the handler is rebuilt only when either of them
        // changes.
        val pick = remember(onPick, em) {
            SearchResultsEmojiPick(onPick, em)
        }
        EmojiCell(emoji = em, onPick = pick)
    }
}
