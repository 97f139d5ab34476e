/*
 * Builds a settings section where the user picks, dims, replaces or removes a local wallpaper, or
 * opens a catalog of curated ones. The caller owns the wallpaper state: `currentRef` decides what
 * is shown, and every change goes back out through the three callbacks. A gallery pick is imported
 * off the main thread, and the resulting id reaches `onPicked`. Catalog picks reach that same
 * callback. The only state kept here is whether the catalog sheet is open.
 */
package io.dortanor.app.ui.theme.custom.wallpaper

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.dortanor.app.ui.theme.custom.WallpaperRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun WallpaperPickerSection(
    currentRef: WallpaperRef.Local?,
    onPicked: (String) -> Unit,
    onDimChange: (Float) -> Unit,
    onClear: () -> Unit,
) {
    val context = LocalContext.current
    // This scope is tied to the composition, so leaving the screen cancels an import still in
    // progress.
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch {
            // A failed import is caught and shown as a toast rather than crashing the picker, and
            // onPicked runs only once an id has been returned. The import decodes and encodes the
            // image, so it runs on the IO pool.
            try {
                val id = withContext(Dispatchers.IO) { WallpaperStore.import(context, uri) }
                onPicked(id)
            } catch (t: Throwable) {
                // Cancellation is rethrown so a cancelled import ends quietly instead of showing
                // an error toast.
                if (t is kotlinx.coroutines.CancellationException) throw t
                Toast.makeText(context, "Couldn't import image: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Null means no local wallpaper is set, so the preview and dim controls are hidden and the
        // button offers a first pick.
        if (currentRef != null) {
            WallpaperThumb(currentRef)
            // Opacity slider — surfaces only when there's an active local wallpaper.
            Text(
                "Dim overlay: ${"%.0f".format(currentRef.dimOpacity * 100)}%",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The slider reports every drag step to `onDimChange`, but it only moves once the
            // caller passes back a `currentRef` with the new `dimOpacity`. The range caps dimming
            // at 75%, and the label rounds the value, so 0.5 reads "50%".
            Slider(
                value = currentRef.dimOpacity,
                onValueChange = onDimChange,
                valueRange = 0f..0.75f,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    launcher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
            ) {
                // The same launcher serves both labels; a new pick replaces the current wallpaper
                // through `onPicked`.
                Text(if (currentRef == null) "Pick an image" else "Pick a different image")
            }
            if (currentRef != null) {
                // Removal goes entirely through the caller.
                OutlinedButton(onClick = onClear) {
                    Text("Remove")
                }
            }
        }
        // Catalog browsing — lets the user pick a curated wallpaper.
        var showCatalog by remember { mutableStateOf(false) }
        // The flag is remembered inside this composable, so the sheet's open state does not
        // outlive this section.
        OutlinedButton(onClick = { showCatalog = true }) {
            Text("Browse curated wallpapers")
        }
        if (showCatalog) {
            // A catalog choice goes to the same `onPicked` as a gallery import, so the caller
            // treats both alike. Dismissing the sheet only clears the flag.
            WallpaperCatalogSheet(
                onPickLocalWallpaper = onPicked,
                onDismiss = { showCatalog = false },
            )
        }
    }
}

@Composable
private fun WallpaperThumb(local: WallpaperRef.Local) {
    // Keyed on the id alone, so moving the dim slider does not recompute the file path.
    val path = remember(local.id) {
        WallpaperStore.fileFor(local.id).absolutePath
    }
    // Clipping gives the preview rounded corners, and the surface colour shows wherever the image
    // does not cover.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(140.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface),
    ) {
        // The preview applies the current dim value, so it shows the same overlay the slider sets.
        WallpaperBackground(
            localPath = path,
            dimOpacity = local.dimOpacity,
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp),
        )
    }
}
