/*
 * Draws the attachment-related parts of a chat message and drives the composer's attach menu.
 * MessageAttachments shows upload progress from PendingUploadStore, then each attachment as a
 * thumbnail or a tappable row. AttachmentViewer shows one image or video full screen.
 * RichMessageBody decodes location, contact and sticker payloads from message text with the shared
 * lenient payloadJson. contactPayloadFrom builds the contact payload that AttachMenu passes to
 * onContact. linkedText and firstUrlOf share one URL pattern, and LinkPreviewLine shows the site
 * and title of a given URL through LinkPreviewCache.
 */
package io.dortanor.app.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import io.dortanor.app.R
import io.dortanor.app.crypto.AttachmentFilenameRegistry
import io.dortanor.app.net.AttachmentSummaryDTO
import io.dortanor.app.net.MessageDTO
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

internal const val LOCATION_TYPE = "application/vnd.dortanor.location+json"
internal const val CONTACT_TYPE = "application/vnd.dortanor.contact"
internal const val STICKER_TYPE = "application/vnd.dortanor.sticker"
/**
 * With ignoreUnknownKeys, payloads that carry extra fields still decode. A payload with a missing
 * required field still throws, and each decode below turns that into a false result through
 * runCatching.
 */
internal val payloadJson = Json { ignoreUnknownKeys = true }

/** A message's attachments (images as thumbnails, videos and files as rows) and its uploads in flight. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageAttachments(
    msg: MessageDTO,
    onView: (AttachmentSummaryDTO) -> Unit,
    onOpenFile: (AttachmentSummaryDTO) -> Unit,
    onSave: (AttachmentSummaryDTO) -> Unit,
) {
    // This is a map keyed by message id, collected as state, so progress rows redraw whenever the
    // store emits.
    val pending by PendingUploadStore.byMessageId.collectAsState()
    // Draws one progress row for each pending upload of this message, and none when the message
    // has no entry.
    pending[msg.id]?.forEach { e ->
        Column(Modifier.padding(vertical = 2.dp)) {
            // toInt truncates, so a progress of 0.427 is labelled 42%.
            Text("${e.stage.name} ${(e.progress * 100).toInt()}%", style = MaterialTheme.typography.labelSmall)
            LinearProgressIndicator(progress = { e.progress }, modifier = Modifier.size(160.dp, 4.dp))
        }
    }
    // Images and videos open through onView, and every other type opens through onOpenFile. A long
    // press on any of them calls onSave.
    msg.attachments.forEach { a ->
        val open = { if (a.contentType.startsWith("image/") || a.contentType.startsWith("video/")) onView(a) else onOpenFile(a) }
        val click = Modifier.combinedClickable(onClick = open, onLongClick = { onSave(a) })
        // Only image types get a thumbnail. Videos take the text row below, marked with a play
        // sign.
        if (a.contentType.startsWith("image/")) {
            AsyncImage(
                buildAttachmentImageRequest(a.id), stringResource(R.string.chat_msg_attachment_alt),
                click.size(200.dp).padding(vertical = 2.dp), contentScale = ContentScale.Crop,
            )
        } else {
            val icon = if (a.contentType.startsWith("video/")) "▶ " else "📎 "
            // Shows the registered filename when the registry has one for this id, and otherwise
            // the raw content type, for example a clip sign followed by application/pdf.
            Text(icon + (AttachmentFilenameRegistry.get(a.id) ?: a.contentType), click.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** Body of a location, contact or sticker message; false when [contentType] is none of them. */
@Composable
internal fun RichMessageBody(contentType: String, text: String): Boolean {
    // This is read here because a composition local cannot be read inside the non-composable
    // clickable lambda.
    val uriHandler = LocalUriHandler.current
    when {
        // Location is matched by prefix, so LOCATION_TYPE and any other type that starts the same
        // way both land here. Contact and sticker need an exact match.
        contentType.startsWith("application/vnd.dortanor.location") -> {
            // An undecodable payload returns false before anything is drawn, which is the same
            // result as an unknown type.
            val p = runCatching { payloadJson.decodeFromString<LocationPayload>(text) }.getOrNull() ?: return false
            // The coordinates use five decimals in the default locale. For example, 48.8584 and
            // 2.2945 with the label Home show as "Home · 48.85840, 2.29450", and a null label
            // leaves only the coordinates.
            val at = "%.5f, %.5f".format(p.lat, p.lng)
            Text("📍 " + listOfNotNull(p.label, at).joinToString(" · "),
                Modifier.clickable { runCatching { uriHandler.openUri("geo:${p.lat},${p.lng}") } })
        }
        contentType == CONTACT_TYPE -> {
            val c = runCatching { payloadJson.decodeFromString<ContactPayload>(text) }.getOrNull() ?: return false
            Column {
                Text("📇 " + c.displayName, style = MaterialTheme.typography.titleSmall)
                c.phones.forEach { Text("${it.label}: ${it.number}", style = MaterialTheme.typography.bodySmall) }
                c.emails.forEach { Text("${it.label}: ${it.address}", style = MaterialTheme.typography.bodySmall) }
            }
        }
        contentType == STICKER_TYPE -> {
            val s = runCatching { payloadJson.decodeFromString<StickerPick>(text) }.getOrNull() ?: return false
            // The sticker image URL is built from pack, id and extension, and the id doubles as
            // the content description.
            AsyncImage(stickerAssetUrl(s.pack, s.id, s.ext), s.id, Modifier.size(120.dp))
        }
        else -> return false
    }
    return true
}

/** Full-screen viewer of an image or video attachment, with save, share and (when its message may go on) forward. */
@Composable
internal fun AttachmentViewer(att: AttachmentSummaryDTO, onForward: (() -> Unit)?, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Turning off the platform default width lets the dialog fill the screen behind the black
    // column.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            // weight(1f) gives the media all the height the button row does not use.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                if (att.contentType.startsWith("video/")) {
                    EncryptedVideoPlayer(att.id, att.contentType, Modifier.fillMaxSize())
                } else {
                    AsyncImage(buildAttachmentImageRequest(att.id), stringResource(R.string.chat_msg_attachment_alt),
                        Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp)) {
                // Each action is launched in the viewer's composition scope, so leaving the viewer
                // cancels a save or share still in progress.
                TextButton(onClick = { scope.launch(block = SaveAttachmentAction(ctx, att)) }) { Text(stringResource(R.string.chat_attachment_download)) }
                TextButton(onClick = { scope.launch(block = ShareAttachmentAction(ctx, att)) }) { Text(stringResource(R.string.chat_attachment_share)) }
                // The forward button appears only when the caller supplies onForward.
                onForward?.let { TextButton(onClick = it) { Text(stringResource(R.string.chat_attachment_forward)) } }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) }
            }
        }
    }
}

/** A contact of the contacts provider as a [ContactPayload]; null when it cannot be read. */
internal fun contactPayloadFrom(ctx: Context, contactUri: Uri): ContactPayload? {
    val cr = ctx.contentResolver
    // Only the first row is read, and a null display name becomes empty. A null cursor or an empty
    // result makes the whole function return null.
    val (id, name) = cr.query(contactUri, arrayOf(Contacts._ID, Contacts.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) to it.getString(1).orEmpty() else null
    } ?: return null
    // The same helper serves phones and emails by taking each kind's type constants. Any other
    // type, including a custom one, becomes "other".
    fun label(type: Int, home: Int, work: Int, mobile: Int) =
        when (type) { mobile -> "mobile"; home -> "home"; work -> "work"; else -> "other" }
    // Phones are filtered by the contact id. The sequence ends at the first failed moveToNext, use
    // closes the cursor, and a null cursor yields an empty list.
    val phones = cr.query(Phone.CONTENT_URI, arrayOf(Phone.NUMBER, Phone.TYPE), "${Phone.CONTACT_ID} = ?", arrayOf(id), null)?.use {
        generateSequence { if (it.moveToNext()) ContactPhone(it.getString(0), label(it.getInt(1), Phone.TYPE_HOME, Phone.TYPE_WORK, Phone.TYPE_MOBILE)) else null }.toList()
    }.orEmpty()
    val emails = cr.query(Email.CONTENT_URI, arrayOf(Email.ADDRESS, Email.TYPE), "${Email.CONTACT_ID} = ?", arrayOf(id), null)?.use {
        generateSequence { if (it.moveToNext()) ContactEmail(it.getString(0), label(it.getInt(1), Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_MOBILE)) else null }.toList()
    }.orEmpty()
    return ContactPayload(displayName = name, phones = phones, emails = emails)
}

/**
 * The composer's attach button: photos and videos (confirmed with a caption and the quality),
 * files, a location, a contact, and the sticker and emoji panel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AttachMenu(
    onMedia: (images: List<Uri>, files: List<Pair<Uri, String>>, caption: String, quality: MediaQuality) -> Unit,
    onLocation: (String) -> Unit,
    onContact: (ContactPayload) -> Unit,
    onPanel: (PanelPick) -> Unit,
) {
    val ctx = LocalContext.current
    var open by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf<String?>(null) }
    // Each picked URI is paired with its MIME type. asFiles records whether the pick came from the
    // document picker rather than the media picker.
    var picked by remember { mutableStateOf<List<Pair<Uri, String>>>(emptyList()) }
    var asFiles by remember { mutableStateOf(false) }
    // A URI whose type the resolver cannot report is treated as application/octet-stream. A
    // cancelled pick gives an empty list, which shows no dialog.
    val typed = { uris: List<Uri>, files: Boolean ->
        asFiles = files
        picked = uris.map { it to (ctx.contentResolver.getType(it) ?: "application/octet-stream") }
    }
    val media = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { typed(it, false) }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { typed(it, true) }
    // A cancelled pick or an unreadable contact sends nothing to onContact.
    val contact = rememberLauncherForActivityResult(ActivityResultContracts.PickContact()) { uri ->
        uri?.let { contactPayloadFrom(ctx, it) }?.let(onContact)
    }
    // A granted permission opens the contact picker right away, and a denial does nothing.
    val contactsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) contact.launch(null) }
    Box {
        val attach = stringResource(R.string.chat_attach)
        TextButton(onClick = { open = true }, Modifier.semantics { contentDescription = attach }) { Text("📎") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            val item = @Composable { label: String, action: () -> Unit ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; action() })
            }
            item("Photos and videos") { media.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }
            item("File") { files.launch(arrayOf("*/*")) }
            item("Location") { sheet = "location" }
            item("Contact") {
                // The picker launches directly only when READ_CONTACTS is already granted.
                // Otherwise the request above runs first.
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contact.launch(null)
                } else contactsPermission.launch(Manifest.permission.READ_CONTACTS)
            }
            item("Stickers and emoji") { sheet = "panel" }
        }
    }
    // The dialog stays up while picked is non-empty. Both cancel and send clear picked to close
    // it.
    if (picked.isNotEmpty()) {
        // Because this remember sits inside the condition, the caption is dropped when the dialog
        // closes and starts empty the next time.
        var caption by remember { mutableStateOf("") }
        // The switch writes to MediaQualityPreference instead of local state, so toggling changes
        // the stored default and the switch redraws from that flow.
        val quality by MediaQualityPreference.default.collectAsState()
        val dismiss = { picked = emptyList() }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(stringResource(R.string.chat_photo_count, picked.size)) },
            text = {
                Column {
                    OutlinedTextField(caption, { caption = it }, placeholder = { Text(stringResource(R.string.chat_photo_caption_hint)) })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Original quality", Modifier.weight(1f))
                        Switch(quality == MediaQuality.Original, {
                            MediaQualityPreference.set(ctx, if (it) MediaQuality.Original else MediaQuality.Compressed)
                        })
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val (images, others) = picked.partition { !asFiles && it.second.startsWith("image/") }
                    onMedia(images.map { it.first }, others, caption, quality)
                    dismiss()
                }) { Text(stringResource(R.string.chat_photo_send_btn)) }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
    // A pick from either sheet, or a dismiss, sets sheet back to null, which closes it.
    when (sheet) {
        "location" -> LocationPickerSheet(onDismiss = { sheet = null }) { onLocation(it); sheet = null }
        "panel" -> ModalBottomSheet(onDismissRequest = { sheet = null }) {
            StickerEmojiPanel { onPanel(it); sheet = null }
        }
    }
}

private val URL_RE = Regex("https?://[^\\s)\"']+", RegexOption.IGNORE_CASE)

internal fun firstUrlOf(text: String): String? = URL_RE.find(text)?.value

/** [text] with each link in it opened through [onOpenLink]. */
internal fun linkedText(text: String, onOpenLink: (String) -> Unit) = buildAnnotatedString {
    append(text)
    // Each link spans the match, with last + 1 because the end index is exclusive. A click goes to
    // onOpenLink through the annotation's listener instead of the default URI opening.
    URL_RE.findAll(text).forEach { m ->
        addLink(LinkAnnotation.Url(m.value, TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))) { onOpenLink(m.value) },
            m.range.first, m.range.last + 1)
    }
}

/** The site and title of the page [url] points at, unfurled by the server and kept in [LinkPreviewCache]. */
@Composable
internal fun LinkPreviewLine(url: String) {
    // Starts from whatever the cache already holds for the URL, then fetches. Keying on url
    // restarts the fetch when the URL changes.
    val state by produceState(LinkPreviewCache.peek(url), url) { value = LinkPreviewCache.fetch(url) }
    // Nothing is drawn until the state is Ready, because only that state carries the preview.
    val dto = (state as? LinkPreviewCache.State.Ready)?.dto ?: return
    // A null site name or title is skipped. If both are null, the line is an empty Text.
    Text(listOfNotNull(dto.siteName, dto.title).joinToString(" · "), style = MaterialTheme.typography.labelMedium)
}
