/*
 * Shows the wallpaper catalogue in an alert dialog, driven by three state flows on
 * WallpaperCatalog: the entries, a refreshing flag and the last error. Opening the dialog starts a
 * refresh. A tapped row downloads its entry off the main thread and passes the returned string to
 * the caller. CatalogRow draws one entry as a remote thumbnail plus its name and tags.
 */
package io.dortanor.app.ui.theme.custom.wallpaper

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog listing the wallpaper catalogue. Tapping an entry downloads it
 * to local storage and hands the resulting reference to
 * [onPickLocalWallpaper], then dismisses the dialog.
 *
 * The catalogue is refreshed each time the dialog is opened.
 */
@Composable
fun WallpaperCatalogSheet(
    onPickLocalWallpaper: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Each flow is collected as Compose state, so any emission from WallpaperCatalog recomposes
    // the dialog body with the new list, flag or error.
    val catalog by WallpaperCatalog.catalog.collectAsState()
    val refreshing by WallpaperCatalog.refreshing.collectAsState()
    val lastError by WallpaperCatalog.lastError.collectAsState()

    // With the constant Unit key the refresh runs once when the dialog enters composition and is
    // not repeated on recomposition.
    LaunchedEffect(Unit) { WallpaperCatalog.refresh(context) }

    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = { Text("Wallpapers") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Branch order matters: the spinner appears only while the list is still empty, so
                // an already loaded catalogue stays visible during a background refresh.
                when {
                    catalog.isEmpty() && refreshing -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(strokeWidth = 2.dp)
                            Text("  Loading…")
                        }
                    }
                    // Reached when the list is empty and no refresh is running; a non-null
                    // lastError is appended in parentheses, otherwise the plain message shows.
                    catalog.isEmpty() -> {
                        Text(
                            lastError?.let { "No wallpapers available yet. ($it)" }
                                ?: "No wallpapers published yet.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    else -> {
                        // Each row's click launches its own coroutine in the remembered scope,
                        // which is cancelled when the dialog leaves composition.
                        catalog.forEach { entry ->
                            CatalogRow(
                                entry = entry,
                                onClick = {
                                    scope.launch {
                                        try {
                                            // The download blocks, so it runs on the IO pool, not this main-thread scope.
                                            val cached = withContext(Dispatchers.IO) {
                                                WallpaperCatalog
                                                    .downloadAsLocal(context, entry.id)
                                            }
                                            // The pick callback and dismissal run only after the
                                            // download returns, and the pick is delivered before
                                            // the dialog closes.
                                            onPickLocalWallpaper(cached)
                                            onDismiss()
                                        } catch (t: Throwable) {
                                            // On any exception the dialog stays open and a short
                                            // toast shows the message, which renders as "null"
                                            // when the throwable has none.
                                            android.widget.Toast.makeText(
                                                context,
                                                "Download failed: ${t.message}",
                                                android.widget.Toast.LENGTH_SHORT,
                                            ).show()
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun CatalogRow(
    entry: WallpaperCatalog.Entry,
    onClick: () -> Unit,
) {
    // The clickable modifier comes before padding, so the touch area includes the vertical
    // padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .height(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // The thumbnail URL is the build-configured catalogue base, a slash, the entry id and
            // ".thumb.webp", so id "x" yields base + "/x.thumb.webp".
            AsyncImage(
                model = io.dortanor.app.BuildConfig.WALLPAPER_CATALOG_URL + "/" + entry.id + ".thumb.webp",
                contentDescription = entry.name,
                modifier = Modifier.height(56.dp),
            )
        }
        Column(verticalArrangement = Arrangement.Top) {
            Text(entry.name, style = MaterialTheme.typography.bodyLarge)
            // The tag line is omitted when there are no tags; otherwise tags are joined with a
            // middle dot, so ["dark","city"] shows "dark · city".
            if (entry.tags.isNotEmpty()) {
                Text(
                    text = entry.tags.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
