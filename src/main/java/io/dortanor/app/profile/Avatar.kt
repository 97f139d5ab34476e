/*
 * Shows a circular profile picture. Avatar builds an attachment blob URL from the build-time base
 * URL and loads it with Coil's AsyncImage, cropped to a circle. Without an attachment id it falls
 * back to InitialAvatar, which centres up to two initial characters in a tinted circle.
 */
package io.dortanor.app.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Avatar loaded from `<server>/v1/attachments/{id}/blob`. If [attachmentId]
 * is null or blank, renders initials over a tinted circle instead.
 */
@Composable
fun Avatar(
    attachmentId: String?,
    fallbackInitials: String,
    size: Dp = 72.dp,
    modifier: Modifier = Modifier,
) {
    // Blank ids such as "  " also take the initials path, so no URL is built from whitespace.
    if (attachmentId.isNullOrBlank()) {
        InitialAvatar(fallbackInitials, size, modifier)
        return
    }
    // Trimming trailing slashes keeps the joined URL free of "//" when the base ends with "/".
    val base = io.dortanor.app.BuildConfig.DORTANOR_BASE_URL.trimEnd('/')
    val url = "$base/v1/attachments/$attachmentId/blob"
    AsyncImage(
        model = url,
        contentDescription = "Avatar",
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun InitialAvatar(initials: String, size: Dp, modifier: Modifier) {
    Box(
        modifier = modifier
            .size(size)
            .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Blank leading characters fall back to "?". The font is 40% of the avatar size, so 72.dp
        // gives 28.8sp.
        Text(
            text = initials.take(2).ifBlank { "?" },
            color = MaterialTheme.colorScheme.primary,
            style = TextStyle(fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
