package io.dortanor.app.ui.theme.custom.wallpaper

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import java.io.File

/** Draws the wallpaper at [localPath] cropped to fill, under a black overlay of [dimOpacity]; nothing when the path is null. */
@Composable
fun WallpaperBackground(localPath: String?, dimOpacity: Float, modifier: Modifier = Modifier) {
    if (localPath == null) return
    Box(modifier) {
        AsyncImage(
            model = File(localPath),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize(),
        )
        if (dimOpacity > 0f) {
            Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = dimOpacity)))
        }
    }
}
