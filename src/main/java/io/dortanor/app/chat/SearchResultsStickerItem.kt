/*
 * Renders one sticker search result from the first two parts of the triple at an index, ignoring
 * the third. The image loads asynchronously from a URL built from pack id, sticker id and
 * extension, inside a rounded 72 dp box whose touch handling runs the remembered pick block.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import io.dortanor.app.net.StickerDTO
import io.dortanor.app.net.StickerPackDTO

internal class SearchResultsStickerItem(
    private val items: List<Triple<StickerPackDTO, StickerDTO, *>>,
    private val onPick: (StickerDTO) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        idx: Int,
    ) {
        val item = items[idx]
        val pack = item.first
        val s = item.second
        val sid = s.id
        // Remembered against onPick, pack and sticker, so the same instance reaches pointerInput
        // across recompositions unless one of them changes.
        val pickBlock = remember(onPick, pack, s) {
            SearchResultsPickBlock(onPick, pack, s)
        }
        // A blank label, such as one made only of spaces, falls back to the sticker id.
        val contentDescription = s.label.ifBlank { s.id }
        val url = stickerAssetUrl(pack = pack.id, id = s.id, ext = s.ext)
        // pointerInput restarts its gesture handling whenever the sticker id or the pick block
        // changes.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface).pointerInput(sid, pickBlock),
        ) {
            AsyncImage(
                model = url,
                contentDescription = contentDescription,
                modifier = Modifier.size(64.dp),
            )
        }
    }
}
