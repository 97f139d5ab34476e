/*
 * Renders a per-conversation media browser: a card with a scrollable tab strip whose selected
 * index picks one of six panes. Messages are loaded into Compose state keyed on the conversation
 * id. Each pane receives its own filtered slice of that one list. Attachment panes split
 * attachments by content-type prefix. The links pane decrypts message text through the repository
 * inside a background producer, while the contact and location panes only emit one row per
 * matching message. Every pane shows a short placeholder text when its slice is empty.
 */
package io.dortanor.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import io.dortanor.app.crypto.AttachmentFilenameRegistry
import io.dortanor.app.net.AttachmentSummaryDTO
import io.dortanor.app.net.MessageDTO

/**
 * Media browser for one conversation, shown as a tab strip: Photos · Videos · Documents ·
 * Links · Contacts · Locations.
 * Photos/Videos/Documents are derived from the last 200 loaded messages; Links decrypt text
 * parts; Contacts/Locations only list the shares.
 */
@Composable
fun ChatMediaTabs(conversationId: String) {
    val ctx = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // The producer restarts whenever conversationId changes. The list stays empty until listRecent
    // returns. runCatching turns any thrown error into an empty list, so every tab shows its
    // placeholder instead of the screen failing.
    val msgs by produceState(initialValue = emptyList<MessageDTO>(), conversationId) {
        value = runCatching { MessagesRepository(ctx).listRecent(conversationId, 200) }.getOrDefault(emptyList())
    }
    // Remembered per context so the same repository instance survives recompositions; it is only
    // used by LinksPane to decode plaintext.
    val repo = remember(ctx) { MessagesRepository(ctx) }
    var tab by remember { mutableStateOf(0) } // index into MediaTab

    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(vertical = 8.dp)) {
            // A scrollable row lets the six labels overflow horizontally on narrow screens;
            // divider = {} drops the default underline so the strip blends into the card.
            ScrollableTabRow(
                selectedTabIndex = tab,
                containerColor = Color.Transparent,
                edgePadding = 8.dp,
                divider = {},
                tabs = {
                    MediaTab.values().forEachIndexed { i, t ->
                        Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t.label) })
                    }
                },
            )
            // The minimum height keeps the card from collapsing to a single text line when the
            // chosen pane only shows its placeholder.
            Box(Modifier.fillMaxWidth().heightIn(min = 120.dp).padding(12.dp)) {
                // Indexing values() relies on tab being a valid ordinal; only the tab clicks above
                // change it, and they use indices from the same values() array.
                when (MediaTab.values()[tab]) {
                    MediaTab.Photos -> PhotosPane(msgs.flatMap { m -> m.attachments }.filter { isImage(it) })
                    MediaTab.Videos -> VideosPane(msgs.flatMap { m -> m.attachments }.filter { isVideo(it) })
                    // Each attachment is paired with its message so the row can show the message's
                    // sentAt.
                    MediaTab.Documents -> DocumentsPane(
                        msgs.flatMap { m -> m.attachments.map { m to it } }.filter { isDocument(it.second) },
                    )
                    // Only messages that still have ciphertext and were not deleted for everyone
                    // are scanned. runCatching discards any exception from openUri, so an
                    // unopenable link does nothing.
                    MediaTab.Links -> LinksPane(msgs.filter { it.ciphertext != null && it.deletedForAllAt == null }, repo) { url ->
                        runCatching { uriHandler.openUri(url) }
                    }
                    // Contacts require an exact content-type match.
                    MediaTab.Contacts -> ContactsPane(msgs.filter { it.contentType == "application/vnd.dortanor.contact" && it.deletedForAllAt == null })
                    // Locations match by prefix, so any suffix after the base type still counts as
                    // a location share.
                    MediaTab.Locations -> LocationsPane(msgs.filter { it.contentType.startsWith("application/vnd.dortanor.location") && it.deletedForAllAt == null })
                }
            }
        }
    }
}

@Composable
private fun PhotosPane(list: List<AttachmentSummaryDTO>) {
    if (list.isEmpty()) { EmptyTab("No photos yet."); return }
    // Holds the id of the image opened full screen; null means no dialog is shown.
    var viewing by remember { mutableStateOf<String?>(null) }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keying by attachment id keeps tile identity stable when the list changes; the lazy grid
        // requires these ids to be unique within the list.
        items(items = list, key = { it.id }) { a ->
            AsyncImage(
                model = buildAttachmentImageRequest(a.id),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(110.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { viewing = a.id },
            )
        }
    }
    // The dialog builds a fresh request from the stored id. Both the system dismiss and a tap on
    // the dark backdrop reset viewing to null, which removes the dialog.
    viewing?.let { id ->
        Dialog(onDismissRequest = { viewing = null }) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)).clickable { viewing = null },
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = buildAttachmentImageRequest(id),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

@Composable
private fun VideosPane(list: List<AttachmentSummaryDTO>) {
    if (list.isEmpty()) { EmptyTab("No videos yet."); return }
    // Two columns give wider tiles than photos. The thumbnails use the same image request builder,
    // and there is no click handler, so tiles only preview.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items(items = list, key = { it.id }) { a ->
            AsyncImage(
                model = buildAttachmentImageRequest(a.id),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .heightIn(min = 90.dp, max = 110.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            )
        }
    }
}

@Composable
private fun DocumentsPane(list: List<Pair<MessageDTO, AttachmentSummaryDTO>>) {
    if (list.isEmpty()) { EmptyTab("No documents yet."); return }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each Pair is destructured into its message and attachment; the key comes from the
        // attachment id, since one message can carry several attachments.
        items(items = list, key = { it.second.id }) { (m, a) ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DiscIcon(Ic.Attach, Modifier.size(24.dp))
                Column(Modifier.padding(start = 10.dp).weight(1f)) {
                    // Shows the filename recorded in the registry when one exists for this id,
                    // otherwise falls back to the raw content type.
                    Text(AttachmentFilenameRegistry.get(a.id) ?: a.contentType, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val size = humanSize(a.ciphertextSize)
                    val date = fmtBubbleTime(m.sentAt)
                    // Empty parts are filtered out so the separator only appears between present
                    // values; for example, a missing size with a formatted time yields just the
                    // time.
                    Text(listOf(size, date).filter { it.isNotEmpty() }.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

@Composable
private fun LinksPane(list: List<MessageDTO>, repo: MessagesRepository, onOpen: (String) -> Unit) {
    // Decrypt every text part; pick the earliest http(s) URL per message.
    val links by produceState(initialValue = emptyList<Pair<MessageDTO, String>>(), list.map { it.id }.hashCode()) {
        // The producer is keyed on the hash of the message ids, so decoding reruns when the set or
        // order of messages changes. The pattern stops a URL at whitespace, a closing parenthesis
        // or a quote, so a link written inside parentheses or quotes loses the trailing delimiter.
        val re = Regex("https?://[^\\s)\"']+", RegexOption.IGNORE_CASE)
        val out = mutableListOf<Pair<MessageDTO, String>>()
        for (m in list) {
            // Messages whose plaintext cannot be decoded (null) are skipped rather than aborting
            // the whole scan.
            val text = repo.decodePlaintext(m) ?: continue
            // find returns only the first match, so a message with several links contributes
            // exactly one row.
            val url = re.find(text)?.value ?: continue
            out.add(m to url)
        }
        value = out
    }
    // While the producer is still decoding, links is empty, so the placeholder shows until results
    // arrive.
    if (links.isEmpty()) { EmptyTab("No links yet."); return }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keyed by message id, which works because the loop above adds at most one pair per
        // message.
        items(items = links, key = { it.first.id }) { (m, url) ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable { onOpen(url) }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DiscIcon(Ic.Link, Modifier.size(24.dp))
                Column(Modifier.padding(start = 10.dp).weight(1f)) {
                    Text(url, style = MaterialTheme.typography.bodySmall, color = AppColors.Brand, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(fmtBubbleTime(m.sentAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

@Composable
private fun ContactsPane(list: List<MessageDTO>) {
    // One plain row per share; the shared payload itself is not decoded here.
    if (list.isEmpty()) { EmptyTab("No shared contacts yet."); return }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The message itself is ignored; each match just produces an identical labelled row, so
        // the count of rows equals the count of shares.
        list.forEach { _ ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(24.dp))
                Text("Shared contact", Modifier.padding(start = 10.dp), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun LocationsPane(list: List<MessageDTO>) {
    if (list.isEmpty()) { EmptyTab("No shared locations yet."); return }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Same shape as the contacts list: one fixed row per matching message, with no coordinates
        // read.
        list.forEach { _ ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.LocationOn, contentDescription = null, modifier = Modifier.size(24.dp))
                Text("Shared location", Modifier.padding(start = 10.dp), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun EmptyTab(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Classification is purely by MIME prefix, so a content type such as image/png or image/jpeg lands
 * in Photos regardless of file contents.
 */
private fun isImage(a: AttachmentSummaryDTO) = a.contentType.startsWith("image/")
private fun isVideo(a: AttachmentSummaryDTO) = a.contentType.startsWith("video/")
/**
 * Everything that is neither image nor video counts as a document, including unknown types, except
 * the envelope content type, which is kept out of the list.
 */
private fun isDocument(a: AttachmentSummaryDTO): Boolean =
    !isImage(a) && !isVideo(a) && a.contentType != "application/x-dortanor-envelope+json"

/**
 * Formats a byte count with 1024-based units. Null or non-positive input returns an empty string,
 * which DocumentsPane then drops from its caption.
 */
private fun humanSize(bytes: Long?): String {
    val b = bytes ?: return ""
    if (b <= 0) return ""
    val kb = b / 1024.0
    val mb = kb / 1024.0
    // Worked cases: 500 gives "500 B"; 1536 gives kb 1.5, and "%.0f" rounds it to "2 KB"; 5242880
    // gives mb 5.0 and "5.0 MB". format uses the default locale, so the decimal separator may be a
    // comma.
    return when {
        mb >= 1 -> "%.1f MB".format(mb)
        kb >= 1 -> "%.0f KB".format(kb)
        else -> "$b B"
    }
}
