/*
 * Renders the user's own profile screen from the model's profile, photos and error state flows,
 * and recomposes whenever any of them emits. A header shows the name, an optional @username and a
 * share button, then come a large avatar with a camera button and an optional photo carousel.
 * Below them are a details card, a language picker and sign-out. Choosing an image from the system
 * picker starts an avatar upload in a coroutine, and the uploading flag disables the camera button
 * until it is reset. Tapping a carousel photo opens an action sheet, which can open a full-screen
 * viewer, set the photo as avatar or delete it through the model. The share dialog renders a QR
 * code for the username and falls back to showing the payload text.
 */
package io.dortanor.app.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import io.dortanor.app.R
import io.dortanor.app.auth.toQrBitmap
import io.dortanor.app.net.ProfileDTO
import io.dortanor.app.net.UserPhotoDTO
import kotlinx.coroutines.launch

/**
 * The model's three flows drive the content, while the remembered locals below hold UI-only state:
 * which photo's sheet or viewer is open, whether the share dialog is up, and whether an upload is
 * running.
 */
@Composable
fun MyProfileScreen(
    onEdit: () -> Unit,
    onSignOut: () -> Unit,
    model: ProfileViewModel = viewModel(),
) {
    val profile by model.profile.collectAsState()
    val photos by model.photos.collectAsState()
    val error by model.error.collectAsState()
    var viewingPhoto by remember { mutableStateOf<String?>(null) }
    var selectedPhoto by remember { mutableStateOf<UserPhotoDTO?>(null) }
    var showShareQr by remember { mutableStateOf(false) }
    // The MutableState object itself is kept, not just its delegated value, so it can be passed to
    // the upload coroutine, which then holds the same state that the camera button reads.
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Picks an image with the system photo picker and uploads it as the avatar.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The flag is set before the coroutine starts, so the camera button is disabled on the
        // very next frame and a second pick cannot begin while the first upload is running.
        uploading = true
        scope.launch { uploadAvatar(ctx, uri, model, uploadingState) }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column takes the remaining width, which keeps the share button pinned
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = profile?.firstName?.ifBlank { null } ?: profile?.displayName ?: stringResource(R.string.chat_header_placeholder),
                    style = MaterialTheme.typography.displayLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                // A blank username gets no line at all rather than a lone "@".
                profile?.username?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = "@$it",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Share-QR entry next to the header, only when a username is set.
            if (!profile?.username.isNullOrBlank()) {
                TextButton(onClick = { showShareQr = true }) {
                    Text(stringResource(R.string.qr_share_cta), color = MaterialTheme.colorScheme.primary)
                }
            }
        }

        Box(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Aligning to BottomEnd places the second child, the camera button, over the avatar's
            // bottom-right corner.
            Box(
                contentAlignment = Alignment.BottomEnd,
            ) {
                Avatar(
                    attachmentId = profile?.avatarId,
                    fallbackInitials = initialsOf(profile?.firstName, profile?.lastName, profile?.displayName),
                    size = 128.dp,
                )
                // Camera button at the bottom-end corner opens the photo picker.
                Box(
                    Modifier
                        .size(40.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                        .clickable(enabled = !uploading) {
                            // ImageOnly limits the system picker to images. The chosen URI comes
                            // back through pickAvatar's callback, where a cancelled pick yields
                            // null and is ignored.
                            pickAvatar.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner replaces the camera icon for as long as the shared uploading
                    // state is true.
                    if (uploading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            Icons.Filled.CameraAlt,
                            contentDescription = stringResource(R.string.profile_change_photo),
                            tint = MaterialTheme.colorScheme.onPrimary,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
            }
        }

        // The carousel and its trailing spacer are both skipped when the list is empty, so no gap
        // is left behind.
        if (photos.isNotEmpty()) {
            PhotoCarousel(
                photos = photos,
                onTap = { selectedPhoto = it },
            )
            Spacer(Modifier.height(16.dp))
        }

        Column(Modifier.padding(horizontal = 24.dp)) {
            // The details card appears only once a profile has loaded, but the language row and
            // sign-out are always shown.
            profile?.let {
                ProfileDetails(it, onEdit = onEdit)
                Spacer(Modifier.height(24.dp))
            }
            LanguageRow()
            Spacer(Modifier.height(16.dp))
            TextButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.profile_sign_out))
            }
            // Any error text from the model is shown in small error-coloured type under the
            // sign-out button.
            error?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Full-screen photo viewer overlay.
    viewingPhoto?.let { id ->
        FullPhotoViewer(imageId = id, onDismiss = { viewingPhoto = null })
    }

    // Every action clears selectedPhoto, which closes the sheet. View also sets viewingPhoto to
    // the photo's full-size id, so the viewer overlay opens in the same recomposition.
    selectedPhoto?.let { photo ->
        PhotoActionSheet(
            dto = photo,
            onView = {
                viewingPhoto = photo.fullId
                selectedPhoto = null
            },
            onSetAsAvatar = {
                model.setAvatar(photo)
                selectedPhoto = null
            },
            onDelete = {
                model.deletePhoto(photo.id)
                selectedPhoto = null
            },
            onDismiss = { selectedPhoto = null },
        )
    }

    // Share-QR dialog, shown only while the profile has a username.
    if (showShareQr) {
        // The username is checked again here because the profile can change while the dialog is
        // open. If it becomes blank, the dialog stops rendering even though showShareQr stays
        // true.
        val username = profile?.username?.takeIf { it.isNotBlank() }
        if (username != null) {
            ShareQrDialog(username = username, onDismiss = { showShareQr = false })
        }
    }
}

/**
 * Action-sheet dialog for a single carousel photo: view full-screen, set as
 * avatar, delete.
 */
@Composable
private fun PhotoActionSheet(
    dto: UserPhotoDTO,
    onView: () -> Unit,
    onSetAsAvatar: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button; the three actions are text buttons in the body, and Cancel or an
    // outside tap calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = { Text("Photo") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                TextButton(onClick = onView, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.profile_view_full))
                }
                TextButton(onClick = onSetAsAvatar, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.profile_set_as_avatar))
                }
                TextButton(onClick = onDelete, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.profile_delete))
                }
            }
        },
    )
}

/**
 * Dialog that shows the user's QR code for sharing their username. The
 * payload comes from [QrExchange.payloadFor].
 */
@Composable
fun ShareQrDialog(username: String, onDismiss: () -> Unit) {
    // The context is captured here for the clipboard call in the fallback layout.
    val ctx = LocalContext.current
    // The payload is rebuilt on every recomposition. The bitmap below is keyed on it, so the QR is
    // rendered again only when the payload string actually changes.
    val payload = QrExchange.payloadFor(username = username)
    // If the QR can't be rendered the payload text is shown instead.
    val bitmap = remember(payload) { runCatching { payload.toQrBitmap(640) }.getOrNull() }
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(16.dp),
        ) {
            // A rendered QR goes on the share card; the column below is its text-only fallback.
            if (bitmap != null) return@Card ShareQrCardContent(bitmap, username, ctx, payload, onDismiss)
            // This column is reached only when QR rendering failed, so the layout is built for
            // showing the raw payload text.
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(stringResource(R.string.qr_share_title), style = MaterialTheme.typography.titleLarge)
                if (bitmap != null) {
                    QrBox(bitmap)
                } else {
                    Text(
                        payload,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                    )
                }
                // The username is shown with an "@" so the user can tell whose code or payload
                // this is.
                Text("@$username", style = MaterialTheme.typography.bodyMedium)
                Text(
                    text = stringResource(R.string.qr_share_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // The payload string, not the bare username, is copied as plain text under the
                // clip label "dortanor-share".
                TextButton(onClick = {
                    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("dortanor-share", payload))
                }) {
                    Text(stringResource(R.string.common_copy))
                }
                // This full-width button closes the dialog through the same onDismiss as an
                // outside tap.
                Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.common_cancel))
                }
            }
        }
    }
}

/**
 * Each field is shown only when it has a value. Fields the privacy settings hide from others are
 * still listed here, with a suffix added. When privacy is null, nothing is marked hidden.
 */
@Composable
private fun ProfileDetails(dto: ProfileDTO, onEdit: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // The 8.dp spacing applies between every row, including rows that are added conditionally
        // below.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Email with the edit action alongside it.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Email", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(dto.email ?: "—", style = MaterialTheme.typography.bodyMedium)
                }

                TextButton(
                    onClick = onEdit,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) {
                    Text(
                        stringResource(R.string.profile_edit),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            val p = dto.privacy
            // The leading space separates the marker from the value. For example, phone "555 0100"
            // with showPhone false renders as "555 0100" followed by a space and the hidden
            // suffix.
            val hiddenMarker = " ${stringResource(R.string.profile_field_hidden_suffix)}"

            dto.phone?.takeIf { it.isNotBlank() }?.let {
                val label = if (p != null && !p.showPhone) "$it$hiddenMarker" else it
                DetailRow("Phone", label)
            }

            // listOfNotNull drops null parts but keeps blank ones. First "Ana", middle null and
            // last "Ruiz" gives "Ana Ruiz".
            val fullName = listOfNotNull(dto.firstName, dto.middleName, dto.lastName).joinToString(" ")
            if (fullName.isNotBlank()) {
                val suffixes = mutableListOf<String>()
                // A hidden note is added only when that name part actually has text, so a hidden
                // but empty middle name adds nothing.
                if (p != null && !p.showMiddleName && !dto.middleName.isNullOrBlank()) {
                    suffixes.add(stringResource(R.string.profile_field_middle_hidden))
                }
                if (p != null && !p.showLastName && !dto.lastName.isNullOrBlank()) {
                    suffixes.add(stringResource(R.string.profile_field_last_hidden))
                }
                // With both notes present the row reads like "Ana Lee Ruiz  (middle note, last
                // note)", with two spaces before the bracket. With no notes, the name stands
                // alone.
                val tail = if (suffixes.isEmpty()) "" else "  (" + suffixes.joinToString(", ") + ")"
                DetailRow("Full name", fullName + tail)
            }
            // Date of birth when present, otherwise age.
            dto.dob?.let {
                val label = if (p != null && !p.showDob) "$it$hiddenMarker" else it
                DetailRow("Date of birth", label)
            } ?: dto.age?.let {
                // Age is a non-string value here, so it needs toString in the visible branch,
                // while the hidden branch converts it through the string template.
                val label = if (p != null && !p.showAge) "$it$hiddenMarker" else it.toString()
                DetailRow("Age", label)
            }
            // A blank bio is skipped, the same as a missing one.
            dto.bio?.let { if (it.isNotBlank()) DetailRow("About", it) }
            // Location row built from city, region and country code.
            val parts = mutableListOf<String>()
            // Parts are collected in city, region, country order. Only city and country can carry
            // the hidden marker. For example, a hidden "Lyon", region "ARA" and country "FR" give
            // "Lyon <marker>, ARA, FR".
            dto.city?.takeIf { it.isNotBlank() }?.let {
                parts.add(
                    if (p != null && !p.showCity) "$it$hiddenMarker" else it,
                )
            }
            dto.region?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
            dto.countryCode?.takeIf { it.isNotBlank() }?.let {
                parts.add(
                    if (p != null && !p.showCountry) "$it$hiddenMarker" else it,
                )
            }
            if (parts.isNotEmpty()) DetailRow("Location", parts.joinToString(", "))
            // The Role row is always shown, with "user" when the profile has no role.
            DetailRow("Role", dto.role ?: "user")
        }
    }
}

/**
 * The label is shown in small muted text above its value.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Phone numbers render in a monospace font.
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            fontFamily = if (label == "Phone") FontFamily.Monospace else null,
        )
    }
}

/**
 * Settings-style row that opens a language picker dialog. Persists the
 * selection via [LanguagePreference] and triggers an Activity recreate so
 * every composable that calls `stringResource()` re-renders in the new locale.
 */
@Composable
private fun LanguageRow() {
    val ctx = LocalContext.current
    var picking by remember { mutableStateOf(false) }
    // The stored tag is read once per composition lifetime. After that, applyLanguage keeps this
    // copy in step through its update callback.
    var current by remember { mutableStateOf(LanguagePreference.get(ctx)) }

    // SUPPORTED holds (tag, display name) pairs. A tag with no match, including the empty tag used
    // for the system default, falls back to the system-default label.
    val effectiveLabel = LanguagePreference.SUPPORTED
        .firstOrNull { it.first == current }
        ?.second
        ?: stringResource(R.string.language_system_default)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { picking = true },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Language,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(22.dp),
            )
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.language_label),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    effectiveLabel,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // The dialog body is capped at 380.dp and scrolls, so a long language list cannot push the
    // Cancel button off screen.
    if (picking) {
        AlertDialog(
            onDismissRequest = { picking = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { picking = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.language_label)) },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The system-default entry passes an empty tag and is marked selected while
                    // current is empty.
                    LanguageRowChoice(
                        label = stringResource(R.string.language_system_default),
                        selected = current.isEmpty(),
                        onClick = {
                            picking = false
                            applyLanguage(ctx, "", current) { current = it }
                        },
                    )
                    // Each supported language becomes one row. The row for the current tag is
                    // highlighted, and choosing any row closes the dialog before the language is
                    // applied.
                    LanguagePreference.SUPPORTED.forEach { (tag, name) ->
                        LanguageRowChoice(
                            label = name,
                            selected = current == tag,
                            onClick = {
                                picking = false
                                applyLanguage(ctx, tag, current) { current = it }
                            },
                        )
                    }
                }
            },
        )
    }
}

/**
 * The click target spans the full row, including its padding.
 */
@Composable
private fun LanguageRowChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
        // The check mark is drawn only for the selected entry, next to its primary-coloured label.
        if (selected) {
            Text(
                "✓",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Choosing the language that is already active does nothing, which avoids an extra Activity
 * recreate.
 */
private fun applyLanguage(
    ctx: Context,
    tag: String,
    current: String,
    update: (String) -> Unit,
) {
    if (current == tag) return
    // The preference is saved before the Activity is recreated, so the new Activity reads the new
    // tag as it starts up.
    LanguagePreference.set(ctx, tag)
    // Updating the remembered tag first makes the label change at once, even if no Activity is
    // found below.
    update(tag)
    // Recreate the hosting Activity so the new locale applies; walk the
    // ContextWrapper chain to find it.
    var c: Context? = ctx
    // The loop stops at the first ComponentActivity in the chain. If the chain ends without one,
    // the tag is saved but nothing is recreated.
    while (c is ContextWrapper) {
        if (c is ComponentActivity) { c.recreate(); return }
        c = c.baseContext
    }
}

/**
 * The string is upper-cased and drawn in a fixed 72.dp circle in the primary colour.
 */
@Composable
private fun AvatarPlaceholder(s: String) {
    Box(
        Modifier
            .size(72.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = s.uppercase(),
            style = MaterialTheme.typography.displayLarge,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
