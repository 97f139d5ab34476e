package io.dortanor.app.profile

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.dortanor.app.R

/** The QR image on a white padded box, so it scans on dark themes too. */
@Composable
fun QrBox(bitmap: Bitmap, contentDescription: String = stringResource(R.string.qr_share_title)) {
    Box(Modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp)) {
        Image(bitmap.asImageBitmap(), contentDescription, Modifier.size(220.dp))
    }
}
