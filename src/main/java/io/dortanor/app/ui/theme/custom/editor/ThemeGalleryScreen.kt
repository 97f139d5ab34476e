/*
 * Shows the shared theme catalog and the dialogs for previewing, renaming and deleting its
 * entries. The screen owns every piece of state as a remembered MutableState and passes the
 * holders down to the grid content. Card actions set viewing, renameTarget or deleteTarget, and a
 * non-null value in any of them composes the matching dialog below the Scaffold. Network work runs
 * in the screen's coroutine scope or in effects. The delete path ends by reloading the list
 * through the same error and entries holders that the first load fills.
 */
package io.dortanor.app.ui.theme.custom.editor

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.dortanor.app.auth.CurrentUser
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.ThemeCatalogEntryDTO
import io.dortanor.app.ui.theme.custom.CustomTheme
import io.dortanor.app.ui.theme.custom.CustomThemeCodec
import io.dortanor.app.ui.theme.custom.share.ThemeImporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The shared theme catalog: a two-column grid; admins can also rename, hide and delete entries. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemeGalleryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The role is collected from a flow, so the admin controls appear or vanish as soon as
    // CurrentUser's value changes, for example after the refresh below.
    val role by CurrentUser.role.collectAsState()
    val isAdmin = role == "admin"
    val error = remember { mutableStateOf<String?>(null) }
    // Null while the first load is running.
    val entries = remember { mutableStateOf<List<ThemeCatalogEntryDTO>?>(null) }
    val viewing = remember { mutableStateOf<ThemeCatalogEntryDTO?>(null) }
    val renameTarget = remember { mutableStateOf<ThemeCatalogEntryDTO?>(null) }
    val deleteTarget = remember { mutableStateOf<ThemeCatalogEntryDTO?>(null) }

    // Keyed on Unit, this runs once each time the screen enters composition: the user is refreshed
    // first, then the list loads.
    LaunchedEffect(Unit) {
        CurrentUser.refresh()
        reload(error, entries)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Theme gallery") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { inner ->
        ThemeGalleryScreenContent(
            inner, isAdmin, scope, context, error, entries, viewing, renameTarget, deleteTarget,
        )
    }

    viewing.value?.let { dto ->
        // The body is fetched once per opened entry and decoded for the preview.
        var theme by remember(dto) { mutableStateOf<CustomTheme?>(null) }
        var loadError by remember(dto) { mutableStateOf<String?>(null) }
        LaunchedEffect(dto) {
            runCatching {
                // The download runs on the IO dispatcher and use closes the response body;
                // decoding happens after withContext returns, back on the effect's own dispatcher.
                withContext(Dispatchers.IO) {
                    NetworkModule.api.getThemeCatalogBody(dto.id).use { it.string() }
                }.let { CustomThemeCodec.decode(it) }
            }.onSuccess { theme = it }.onFailure { loadError = it.message ?: "unreadable theme" }
        }
        // Install stays disabled until the body has decoded, and the dialog closes after an
        // install attempt whether saveNow succeeded or threw.
        AlertDialog(
            onDismissRequest = { viewing.value = null },
            title = { Text(dto.name) },
            text = {
                val t = theme
                when {
                    // A load error takes precedence, then a 120 dp spinner while theme is still
                    // null, then the sample conversation.
                    loadError != null -> Text("Couldn't load theme: $loadError")
                    t == null -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    else -> SampleConversationPreview(t)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = theme != null,
                    onClick = {
                        val t = theme ?: return@TextButton
                        runCatching { ThemeImporter.saveNow(t) }
                            .onSuccess { Toast.makeText(context, "Theme added to your list", Toast.LENGTH_SHORT).show() }
                            .onFailure { Toast.makeText(context, "Couldn't save theme: ${it.message}", Toast.LENGTH_SHORT).show() }
                        viewing.value = null
                    },
                ) { Text("Install") }
            },
            dismissButton = { TextButton(onClick = { viewing.value = null }) { Text("Close") } },
        )
    }

    renameTarget.value?.let { dto ->
        var newName by remember(dto) { mutableStateOf(dto.name) }
        // The text field starts from the entry's current name and, being keyed on dto, starts over
        // for each entry. Rename is disabled for blank input and sends the trimmed name, so "
        // Dusk " becomes "Dusk".
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text("Rename theme") },
            text = {
                OutlinedTextField(value = newName, onValueChange = { newName = it }, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    enabled = newName.isNotBlank(),
                    onClick = {
                        renameTarget.value = null
                        scope.launch { renameTheme(dto, newName.trim(), error, entries) }
                    },
                ) { Text("Rename") }
            },
            dismissButton = { TextButton(onClick = { renameTarget.value = null }) { Text("Cancel") } },
        )
    }

    // The dialog closes before the request starts, so its confirm button is gone and cannot send
    // the delete a second time.
    deleteTarget.value?.let { dto ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("Delete theme?") },
            text = { Text("\"${dto.name}\" will be removed from the gallery.") },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget.value = null
                    scope.launch {
                        // A thrown exception and an unsuccessful response both count as failure
                        // and give the same toast.
                        val ok = runCatching { NetworkModule.api.deleteThemeCatalog(dto.id).isSuccessful }
                            .getOrDefault(false)
                        if (!ok) {
                            Toast.makeText(context, "Couldn't delete theme", Toast.LENGTH_SHORT).show()
                        }
                        // The list reloads whether or not the delete worked, so the grid shows
                        // what the server now holds.
                        reload(error, entries)
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("Cancel") } },
        )
    }
}
