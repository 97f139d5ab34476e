/*
 * Lets the user set a bubble's corner radius and an optional separate radius for its tail corner,
 * with a live preview. The control holds no state. It draws the values it is given and reports
 * each edit through onChange with all three values, so the caller must store them and pass them
 * back before the sliders or switch visibly move. While the separate tail option is off, the
 * preview uses the main radius for the tail corner too.
 */
package io.dortanor.app.ui.theme.custom.pickers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CornerRadiusControl(
    radius: Int,
    tailRadius: Int,
    differentTail: Boolean,
    isMirrored: Boolean,
    onChange: (radius: Int, tailRadius: Int, differentTail: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "radius: $radius dp",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The slider reports floats, and toInt truncates them, so 12.7 becomes 12. The
                // clamp keeps the result within 0 to 48 dp, and tailRadius and differentTail are
                // passed through unchanged.
                Slider(
                    value = radius.toFloat(),
                    onValueChange = { onChange(it.toInt().coerceIn(0, 48), tailRadius, differentTail) },
                    valueRange = 0f..48f,
                )
            }
            Spacer(Modifier.size(16.dp))
            // With the switch off, the stored tailRadius is kept but ignored here. For example,
            // radius 16 with tailRadius 4 previews as 16 on every corner.
            BubbleShapePreview(
                radius = radius,
                tailRadius = if (differentTail) tailRadius else radius,
                isMirrored = isMirrored,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Different shape for the tail corner",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Toggling keeps both radii, so turning the switch back on restores the earlier tail
            // radius.
            Switch(
                checked = differentTail,
                onCheckedChange = { onChange(radius, tailRadius, it) },
            )
        }
        if (differentTail) {
            Text(
                "tail radius: $tailRadius dp",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This slider is only composed while differentTail is true, so its callback can pass
            // true directly.
            Slider(
                value = tailRadius.toFloat(),
                onValueChange = { onChange(radius, it.toInt().coerceIn(0, 48), true) },
                valueRange = 0f..48f,
            )
        }
    }
}

@Composable
private fun BubbleShapePreview(radius: Int, tailRadius: Int, isMirrored: Boolean) {
    // Three corners use the radius; the bottom corner on the tail side uses tailRadius
    val shape = if (isMirrored) {
        // When mirrored, the tail is the bottomEnd corner. Start and end follow the layout
        // direction, so in left-to-right layouts this is the bottom-right corner.
        RoundedCornerShape(
            topStart = radius.dp,
            topEnd = radius.dp,
            bottomStart = radius.dp,
            bottomEnd = tailRadius.dp,
        )
    } else {
        // When not mirrored, the tail is the bottomStart corner.
        RoundedCornerShape(
            topStart = radius.dp,
            topEnd = radius.dp,
            bottomStart = tailRadius.dp,
            bottomEnd = radius.dp,
        )
    }
    // The same shape is used for both the fill and the faint outline, so the border follows the
    // preview's corners.
    Box(
        modifier = Modifier
            .size(64.dp, 44.dp)
            .background(MaterialTheme.colorScheme.primary, shape)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), shape),
    )
}
