/*
 * Shows a card with the user's profile QR code and handle, plus buttons to share the profile or
 * close the card. The caller supplies the QR bitmap, the payload it encodes and the dismiss
 * action, so the card only displays and forwards them.
 */
package io.dortanor.app.profile

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own, and the bitmap is converted again on every recomposition because
 * nothing is remembered.
 */
@Composable
internal fun ShareQrCardContent(
    bitmap: Bitmap,
    username: String,
    context: Context,
    payload: String,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Your profile QR",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Text(
            "Scan this in another Dortanor user's camera to start a chat.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The fixed 240.dp size ignores the bitmap's pixel size, and the default Fit scaling sizes
        // the code to this box.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Your QR code",
            modifier = Modifier.size(240.dp),
        )
        Text(
            "@$username",
            style = MaterialTheme.typography.bodyMedium,
            fontFamily = FontFamily.Monospace,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The shared text carries the raw payload, not the username. context.getString is used
            // because stringResource cannot be called inside a non-composable click lambda.
            TextButton(onClick = {
                QrExchange.shareText(context, "Add me on Dortanor: $payload", context.getString(io.dortanor.app.R.string.profile_share))
            }) { Text(stringResource(io.dortanor.app.R.string.profile_share)) }
            // The card does not hide itself; closing depends on what the caller does in onDismiss.
            TextButton(onClick = onDismiss) { Text(stringResource(io.dortanor.app.R.string.profile_done)) }
        }
    }
}
