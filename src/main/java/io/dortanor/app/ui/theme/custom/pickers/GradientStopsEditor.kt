/*
 * Edits the stops and geometry of a linear or radial ThemePaint without keeping its own copy of
 * the paint: each edit builds a new paint and hands it to onChange, so the host must pass the
 * result back in as paint for the UI to move. GradientStopsEditor stacks a preview strip, a
 * draggable stop track, add/remove buttons and sliders for the paint's subtype. The track maps
 * pointer x to a 0..1 offset with a 10px inset on each side, and drawing, hit testing and dragging
 * all use the same mapping. Stop-list edits pass through withStops, which sorts by offset and pins
 * the first stop to 0 and the last to 1.
 */
package io.dortanor.app.ui.theme.custom.pickers

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import io.dortanor.app.ui.theme.custom.GradientStop
import io.dortanor.app.ui.theme.custom.Point
import io.dortanor.app.ui.theme.custom.ThemePaint
import io.dortanor.app.ui.theme.custom.parseHexColor
import kotlin.math.abs

/**
 * Up-to-8-stop linear / radial gradient editor.
 *
 * @param paint the current `Linear` or `Radial` (`Solid` makes the editor a no-op).
 * @param onChange publishes a new paint to the host.
 * @param onEditStop called with the stop index when the user taps a handle to edit it.
 */
@Composable
fun GradientStopsEditor(
    paint: ThemePaint,
    onChange: (ThemePaint) -> Unit,
    onEditStop: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any other subtype, such as Solid, returns before anything is composed, so the editor draws
    // nothing for it.
    val stops = when (paint) {
        is ThemePaint.Linear -> paint.stops
        is ThemePaint.Radial -> paint.stops
        else -> return
    }
    // The selection is remembered across recompositions; the next line clamps it because a removal
    // can leave it past the end, e.g. index 3 with three stops becomes 2.
    val selectedIndex = remember { mutableStateOf(0) }
    val selected = selectedIndex.value.coerceIn(0, stops.size - 1)
    Column(modifier = modifier.fillMaxWidth()) {
        // Gradient preview strip.
        GradientPreview(paint)

        Spacer(Modifier.height(8.dp))

        // Draggable stop track.
        StopTrack(
            stops = stops,
            selectedIndex = selected,
            onStopTap = { idx ->
                selectedIndex.value = idx
                onEditStop(idx)
            },
            onStopDrag = { idx, newOffset ->
                selectedIndex.value = idx
                onChange(withStopOffset(paint, idx, newOffset))
            },
        )

        Spacer(Modifier.height(4.dp))

        // Count + add/remove buttons row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${stops.size} stops",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(end = 12.dp),
            )
            // Removes the currently selected stop; the button is disabled at two stops, and
            // withoutStop also refuses to go below two.
            IconButton(
                onClick = {
                    if (stops.size >= 2 && selected in stops.indices) {
                        onChange(withoutStop(paint, selected))
                    }
                },
                enabled = stops.size > 2,
            ) {
                Icon(Icons.Filled.Remove, contentDescription = "Remove stop")
            }
            // The new list goes through withStops, which re-sorts it and re-pins the ends; the
            // button is disabled once eight stops exist.
            IconButton(
                onClick = {
                    val updated = stops.withInsertedStop()
                    onChange(withStops(paint, updated))
                },
                enabled = stops.size < 8,
            ) {
                Icon(Icons.Filled.Add, contentDescription = "Add stop")
            }
        }

        // Only the sliders for the current subtype are shown; Solid has already returned above.
        when (paint) {
            is ThemePaint.Linear -> LinearGeometry(paint, onChange)
            is ThemePaint.Radial -> RadialGeometry(paint, onChange)
            else -> Unit
        }
    }
}

@Composable
private fun GradientPreview(paint: ThemePaint) {
    // One height is shared by the box and the canvas so the brush fills the whole clipped strip.
    val height = 36.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
    ) {
        Canvas(modifier = Modifier.fillMaxWidth().height(height)) {
            // The brush is rebuilt from the canvas size on each draw, so it spans the strip's
            // actual pixel width.
            drawRect(brush = paint.toBrush(size.width, size.height, true))
        }
    }
}

@Composable
private fun StopTrack(
    stops: List<GradientStop>,
    selectedIndex: Int,
    onStopTap: (Int) -> Unit,
    onStopDrag: (Int, Float) -> Unit,
) {
    // Index of the stop being dragged, or -1 when no drag is active; it is chosen once at drag
    // start, so the same stop keeps moving even when the pointer gets closer to another handle.
    val draggingIndex = remember { mutableStateOf(-1) }
    // The gesture blocks read the stops and callbacks through updated state, so new stops (as a
    // drag publishes them) or a new lambda from the parent never restart gesture detection mid-drag.
    val currentTap by rememberUpdatedState(onStopTap)
    val currentDrag by rememberUpdatedState(onStopDrag)
    val currentStops by rememberUpdatedState(stops)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = { pos ->
                        currentTap(nearestStopIndex(pos.x, size.width.toFloat(), currentStops))
                    },
                )
            }
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { start ->
                        draggingIndex.value = nearestStopIndex(start.x, size.width.toFloat(), currentStops)
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        val idx = draggingIndex.value
                        if (idx >= 0) {
                            val rawX = change.position.x
                            // The drag position undoes the 10px inset used for drawing, as
                            // nearestStopIndex does, then is clamped to 0..1 before withStopOffset
                            // applies the neighbour limits.
                            val newOffset = ((rawX - 10f) / (size.width - 20f)).coerceIn(0f, 1f)
                            // Each move event publishes a whole new paint; the parent passes it
                            // back, and currentStops picks it up for the next hit test.
                            currentDrag(idx, newOffset)
                        }
                    },
                    onDragEnd = { draggingIndex.value = -1 },
                    onDragCancel = { draggingIndex.value = -1 },
                )
            },
    ) {
        // The track runs from the 10px inset to width minus 10, the same span the handle positions
        // are mapped onto.
        val midY = size.height / 2f
        // Track line.
        drawLine(
            color = Color(0x55000000),
            start = Offset(10f, midY),
            end = Offset(size.width - 10f, midY),
            strokeWidth = 2f,
        )
        // Stop handles.
        stops.forEachIndexed { i, s ->
            val x = 10f + s.offset * (size.width - 20f)
            // The selected stop is drawn larger, 14px against 10px, so the selection is visible.
            val radius = if (i == selectedIndex) 14f else 10f
            // Each handle is a white 3px ring, then a black 1px ring over it, then a fill of the
            // stop colour 2px smaller, so it stands out on both light and dark stops.
            drawCircle(
                color = Color.White,
                radius = radius,
                center = Offset(x, midY),
                style = Stroke(width = 3f),
            )
            drawCircle(
                color = Color.Black,
                radius = radius,
                center = Offset(x, midY),
                style = Stroke(width = 1f),
            )
            drawCircle(
                color = parseHexColor(s.color),
                radius = radius - 2f,
                center = Offset(x, midY),
            )
        }
    }
}

/**
 * Maps x into the handles' 0..1 space and returns the closest stop; ties keep the lower index
 * because the comparison is strict. Example: width 220 and x 110 give (110-10)/200 = 0.5; with
 * offsets 0, 0.4, 0.7, 1 the distances are 0.5, 0.1, 0.2, 0.5, so index 1 wins. An empty list
 * yields 0.
 */
private fun nearestStopIndex(x: Float, width: Float, stops: List<GradientStop>): Int {
    val fraction = ((x - 10f) / (width - 20f)).coerceIn(0f, 1f)
    var best = 0
    var bestDistance = Float.MAX_VALUE
    stops.forEachIndexed { i, s ->
        val distance = abs(s.offset - fraction)
        if (distance < bestDistance) {
            best = i
            bestDistance = distance
        }
    }
    return best
}

@Composable
private fun LinearGeometry(
    paint: ThemePaint.Linear,
    onChange: (ThemePaint) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(
            "angle: ${paint.angleDeg}°",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // toInt truncates the slider value, so 45.9 becomes 45 degrees; the coerce keeps the
        // result within 0..359.
        Slider(
            value = paint.angleDeg.toFloat(),
            onValueChange = { onChange(paint.copy(angleDeg = it.toInt().coerceIn(0, 359))) },
            valueRange = 0f..359f,
        )
    }
}

@Composable
private fun RadialGeometry(
    paint: ThemePaint.Radial,
    onChange: (ThemePaint) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(
            "centre X: ${"%.2f".format(paint.center.x)}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each centre slider replaces one coordinate and takes the other from the current paint,
        // both within 0..1.
        Slider(
            value = paint.center.x,
            onValueChange = {
                onChange(paint.copy(center = Point(it, paint.center.y)))
            },
            valueRange = 0f..1f,
        )
        Text(
            "centre Y: ${"%.2f".format(paint.center.y)}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Slider(
            value = paint.center.y,
            onValueChange = {
                onChange(paint.copy(center = Point(paint.center.x, it)))
            },
            valueRange = 0f..1f,
        )
        Text(
            "radius: ${"%.2f".format(paint.radius)}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The radius is kept within 0.1..2 only by the slider's range; no further clamp is applied
        // here.
        Slider(
            value = paint.radius,
            onValueChange = { onChange(paint.copy(radius = it)) },
            valueRange = 0.1f..2f,
        )
    }
}

/**
 * Stop-list edits pass through here so that the stored list is sorted and end-pinned; a Solid
 * paint comes back unchanged.
 */
private fun withStops(paint: ThemePaint, newStops: List<GradientStop>): ThemePaint = when (paint) {
    is ThemePaint.Linear -> paint.copy(stops = normalized(newStops))
    is ThemePaint.Radial -> paint.copy(stops = normalized(newStops))
    else -> paint
}

/**
 * End stops stay at 0 and 1 whatever the drag says, and inner stops are clamped between their
 * neighbours, so a drag cannot reorder the list. Example: with offsets 0, 0.4, 0.7, 1, dragging
 * index 1 to 0.9 clamps it to 0.7, giving 0, 0.7, 0.7, 1. An out-of-range index returns the paint
 * unchanged.
 */
private fun withStopOffset(paint: ThemePaint, index: Int, newOffset: Float): ThemePaint = when (paint) {
    is ThemePaint.Linear -> {
        val s = paint.stops
        if (index !in s.indices) paint
        else {
            val lo = if (index == 0) 0f else s[index - 1].offset
            val hi = if (index == s.size - 1) 1f else s[index + 1].offset
            val v = if (index == 0) 0f else if (index == s.size - 1) 1f else newOffset.coerceIn(lo, hi)
            val list = s.toMutableList().also { it[index] = it[index].copy(offset = v) }
            withStops(paint, list)
        }
    }
    is ThemePaint.Radial -> {
        // Same clamping as the Linear branch, applied to the radial stops.
        val s = paint.stops
        if (index !in s.indices) paint
        else {
            val lo = if (index == 0) 0f else s[index - 1].offset
            val hi = if (index == s.size - 1) 1f else s[index + 1].offset
            val v = if (index == 0) 0f else if (index == s.size - 1) 1f else newOffset.coerceIn(lo, hi)
            val list = s.toMutableList().also { it[index] = it[index].copy(offset = v) }
            withStops(paint, list)
        }
    }
    else -> paint
}

/**
 * Removal needs at least three stops, so at least two remain afterwards.
 */
private fun withoutStop(paint: ThemePaint, index: Int): ThemePaint {
    val list = when (paint) {
        is ThemePaint.Linear -> paint.stops
        is ThemePaint.Radial -> paint.stops
        else -> return paint
    }
    if (list.size <= 2 || index !in list.indices) return paint
    val updated = list.toMutableList().also { it.removeAt(index) }
    // Removing an end stop moves its neighbour to the end position: removing index 0 from 0, 0.3,
    // 0.6, 1 gives 0.3, 0.6, 1, which becomes 0, 0.6, 1.
    if (updated.first().offset != 0f) updated[0] = updated[0].copy(offset = 0f)
    if (updated.last().offset != 1f) updated[updated.lastIndex] = updated[updated.lastIndex].copy(offset = 1f)
    return withStops(paint, updated)
}

/**
 * sortedBy is stable, so stops with equal offsets keep their order; the first and last are then
 * forced to 0 and 1, e.g. 0.2, 0.8, 0.5 becomes 0, 0.5, 1. A single stop ends at 1, and an empty
 * list is returned as is.
 */
private fun normalized(stops: List<GradientStop>): List<GradientStop> {
    if (stops.isEmpty()) return stops
    val sorted = stops.sortedBy { it.offset }.toMutableList()
    sorted[0] = sorted[0].copy(offset = 0f)
    sorted[sorted.lastIndex] = sorted[sorted.lastIndex].copy(offset = 1f)
    return sorted
}

/**
 * Replaces only one stop's colour and skips normalized, since offsets and order do not change; a
 * bad index or a non-gradient paint returns the receiver unchanged. The hex string is stored
 * exactly as given.
 */
fun ThemePaint.withStopColor(index: Int, colorHex: String): ThemePaint {
    val list = when (this) {
        is ThemePaint.Linear -> stops
        is ThemePaint.Radial -> stops
        else -> return this
    }
    if (index !in list.indices) return this
    val updated = list.toMutableList().also { it[index] = it[index].copy(color = colorHex) }
    return when (this) {
        is ThemePaint.Linear -> copy(stops = updated)
        is ThemePaint.Radial -> copy(stops = updated)
        else -> this
    }
}
