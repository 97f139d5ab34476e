/*
 * PaintEditor takes the paint's mode from its sealed type, optionally shows a segmented row that
 * converts the paint through switchMode, then shows either one HSV and alpha picker for a solid or
 * a stop strip plus a picker bound to the selected stop. Its only local state is the selected stop
 * index; the stop strip sets it and each recomposition clamps it to the current stop count. Every
 * edit goes out through onChange, and the picker is drawn from the paint argument, so the caller
 * must pass the result back in for the view to change.
 */
package io.dortanor.app.ui.theme.custom.pickers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.dortanor.app.ui.theme.custom.GradientStop
import io.dortanor.app.ui.theme.custom.Point
import io.dortanor.app.ui.theme.custom.ThemePaint

/**
 * Edits a [ThemePaint] — a solid color, a linear gradient, or a radial
 * gradient. Solids use the HSV + alpha picker; gradients get a stop strip
 * ([GradientStopsEditor]) plus the same HSV picker editing whichever stop is
 * currently selected.
 *
 * Every edit reports a fresh [ThemePaint] through [onChange].
 */
@Composable
fun PaintEditor(
    paint: ThemePaint,
    onChange: (ThemePaint) -> Unit,
    modifier: Modifier = Modifier,
    showModes: Boolean = true,
) {
    // This index outlives changes to paint, so after a stop list shrinks it can point past the
    // end; it is clamped where it is read, not reset.
    var stopIndex by remember { mutableStateOf(0) }
    val mode = when (paint) {
        is ThemePaint.Solid -> PaintMode.Solid
        is ThemePaint.Linear -> PaintMode.Linear
        is ThemePaint.Radial -> PaintMode.Radial
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showModes) {
            // Choosing the mode already shown makes switchMode return the same paint, so onChange
            // still fires, with an unchanged value, and the stop index resets.
            PaintModeRow(
                mode = mode,
                onPick = { newMode ->
                    onChange(switchMode(paint, newMode))
                    stopIndex = 0 // start editing from the first stop of the new paint
                },
            )
            Spacer(Modifier.height(12.dp))
        }
        when (paint) {
            is ThemePaint.Solid -> {
                // Keyed on the hex string, so the color is parsed again only when its text
                // changes; text that does not parse shows as opaque black until the picker writes
                // a new color.
                val hsva = remember(paint.color) {
                    Hsva.fromHex(paint.color) ?: Hsva(0f, 0f, 0f, 1f)
                }
                HsvAlphaPicker(
                    hsva = hsva,
                    onChange = { onChange(ThemePaint.Solid(it.toHexString())) },
                )
            }
            is ThemePaint.Linear, is ThemePaint.Radial -> {
                val stops = when (paint) {
                    is ThemePaint.Linear -> paint.stops
                    is ThemePaint.Radial -> paint.stops
                    else -> emptyList()
                }
                // With three stops and stopIndex 5, index becomes 2, so the label reads "stop 3 of
                // 3" and the picker edits the last stop.
                val index = stopIndex.coerceIn(0, stops.size - 1)
                GradientStopsEditor(
                    paint = paint,
                    onChange = onChange,
                    onEditStop = { stopIndex = it },
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Editing stop ${index + 1} of ${stops.size}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // Keyed on the selected stop's color string, so picking another stop with a
                // different color parses it again, using the same black fallback.
                val hsva = remember(stops[index].color) {
                    Hsva.fromHex(stops[index].color) ?: Hsva(0f, 0f, 0f, 1f)
                }
                // Only the color of the clamped stop changes; its position in the list is left to
                // the stop strip.
                HsvAlphaPicker(
                    hsva = hsva,
                    onChange = { onChange(paint.withStopColor(index, it.toHexString())) },
                )
            }
        }
    }
}

@Composable
private fun PaintModeRow(
    mode: PaintMode,
    onPick: (PaintMode) -> Unit,
) {
    // Buttons follow the enum's declaration order, each labelled with its constant name, and
    // itemShape rounds only the outer ends from index and count.
    val modes = PaintMode.values()
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        modes.forEachIndexed { i, m ->
            SegmentedButton(
                selected = mode == m,
                onClick = { onPick(m) },
                shape = SegmentedButtonDefaults.itemShape(index = i, count = modes.size),
            ) { Text(m.name) }
        }
    }
}

/**
 * Converts a paint to another mode, carrying color forward: a gradient turned
 * solid keeps its first stop's color, and a solid turned gradient runs from its
 * color to that color blended 40% toward black.
 */
private fun switchMode(paint: ThemePaint, mode: PaintMode): ThemePaint {
    // Seeds a solid result; a gradient with no stops falls back to the literal color string.
    val seedColor = when (paint) {
        is ThemePaint.Solid -> paint.color
        is ThemePaint.Linear -> paint.stops.firstOrNull()?.color ?: "#000000ff"
        is ThemePaint.Radial -> paint.stops.firstOrNull()?.color ?: "#000000ff"
    }
    // Linear and radial hand their stops to each other unchanged, while a solid becomes two stops
    // at positions 0 and 1.
    val stops = when (paint) {
        is ThemePaint.Linear -> paint.stops
        is ThemePaint.Radial -> paint.stops
        is ThemePaint.Solid -> listOf(
            GradientStop(0f, paint.color),
            GradientStop(1f, blendHex(paint.color, "#000000ff", 0.4f)),
        )
    }
    return when (mode) {
        // The mode already shown keeps its paint, with its angle, center and radius.
        PaintMode.Solid -> paint as? ThemePaint.Solid ?: ThemePaint.Solid(seedColor)
        // A new linear paint gets angle 135; converting from radial drops the center and radius.
        PaintMode.Linear -> paint as? ThemePaint.Linear ?: ThemePaint.Linear(135, stops)
        // A new radial paint is centered at (0.5, 0.5) with radius 1; converting from linear drops
        // the angle.
        PaintMode.Radial -> paint as? ThemePaint.Radial ?: ThemePaint.Radial(Point(0.5f, 0.5f), 1f, stops)
    }
}
