package io.dortanor.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import io.dortanor.app.ui.theme.dortanorGold

/** Icons the media panes draw in a disc. */
internal object Ic {
    val Attach = Icons.Default.AttachFile
    val Link = Icons.Default.Link
}

/** The brand colour: the default theme's gold. */
internal object AppColors {
    val Brand = dortanorGold
}

/** [icon] in the brand colour on a round, faintly tinted disc. */
@Composable
internal fun DiscIcon(icon: ImageVector, modifier: Modifier = Modifier) {
    Box(modifier.clip(CircleShape).background(AppColors.Brand.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, modifier = Modifier.padding(4.dp), tint = AppColors.Brand)
    }
}
