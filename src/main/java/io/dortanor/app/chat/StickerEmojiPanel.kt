/*
 * Loads the sticker catalog from the server once, filters stickers and emoji by a typed query, and
 * shows both in one adaptive grid. Each tap is reported to the caller as a PanelPick, either an
 * emoji string or a sticker with its pack id.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.dortanor.app.R
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.StickerDTO
import io.dortanor.app.net.StickerPackDTO

/**
 * Two fixed categories of eight emoji each; they are shown only while the query is blank.
 */
internal val EMOJI_CATEGORIES = listOf(
    EmojiCategory("Smileys", listOf("😀", "😂", "😊", "😍", "😎", "🤔", "😢", "😡")),
    EmojiCategory("Gestures", listOf("👍", "👎", "👏", "🙏", "👋", "💪", "❤️", "🔥")),
)

/**
 * Wraps an emoji pick into a parameterless click handler for one cell.
 */
internal fun SearchResultsEmojiPick(onPick: (String) -> Unit, em: String): () -> Unit = { onPick(em) }

/**
 * Builds a pointer-input block that hands sticker s to StickerTapGestures.
 */
internal fun SearchResultsPickBlock(
    onPick: (StickerDTO) -> Unit,
    pack: StickerPackDTO,
    s: StickerDTO,
): suspend PointerInputScope.() -> Unit = { StickerTapGestures(onPick, s) }

@Composable
internal fun EmojiCell(emoji: String, onPick: () -> Unit) {
    // One tappable emoji in the grid.
    Text(emoji, fontSize = 28.sp, modifier = Modifier.clickable(onClick = onPick).padding(6.dp))
}

/** The composer's sticker and emoji panel: the server's sticker catalog and the emoji, searchable. */
@Composable
internal fun StickerEmojiPanel(onPick: (PanelPick) -> Unit) {
    // produceState starts the request once; any failure leaves an empty list, so the panel shows
    // no stickers instead of an error, and packs are ordered by their order field.
    val packs by produceState(emptyList<StickerPackDTO>()) {
        value = runCatching { NetworkModule.api.stickerCatalog().packs.sortedBy { it.order } }.getOrDefault(emptyList())
    }
    var query by remember { mutableStateOf("") }
    // Each sticker is paired with its pack; a match on the sticker's label or the pack's name,
    // ignoring case, keeps it, and a blank query keeps all.
    val stickers = packs.flatMap { p -> p.stickers.map { Triple(p, it, Unit) } }
        .filter { (p, s, _) -> query.isBlank() || s.label.contains(query, true) || p.name.contains(query, true) }
    // Any non-blank query hides the emoji, since they have no labels to match.
    val emoji = if (query.isBlank()) EMOJI_CATEGORIES.flatMap { it.emoji } else emptyList()
    val pickEmoji: (String) -> Unit = { onPick(PanelPick.Emoji(it)) }
    // The pack is found as the first one, in sorted order, whose stickers contain s, to supply the
    // pack id.
    val pickSticker: (StickerDTO) -> Unit = { s ->
        packs.first { s in it.stickers }.let { onPick(PanelPick.Sticker(it.id, s.id, s.ext)) }
    }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        OutlinedTextField(query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(androidx.compose.ui.res.stringResource(R.string.chat_search_placeholder)) })
        // Cells are at least 72dp wide and the grid is at most 280dp tall; emoji come first, then
        // stickers.
        LazyVerticalGrid(GridCells.Adaptive(72.dp), Modifier.heightIn(max = 280.dp)) {
            items(emoji.size) { SearchResultsEmojiItem(emoji, pickEmoji)(this, it) }
            items(stickers.size) { SearchResultsStickerItem(stickers, pickSticker)(this, it) }
        }
    }
}
