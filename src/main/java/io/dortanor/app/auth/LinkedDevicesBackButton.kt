/*
 * Icon button showing a large white ‹ glyph; tapping it calls onBack, and it keeps no state of its
 * own.
 */
package io.dortanor.app.auth

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun LinkedDevicesBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Text("‹", fontSize = 32.sp, color = Color.White)
    }
}
