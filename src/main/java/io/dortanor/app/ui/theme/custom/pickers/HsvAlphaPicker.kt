/*
 * Renders a color picker for a hue, saturation, value and alpha color (Hsva). It has a
 * saturation/value plane, a hue track, an alpha track over a checkerboard, and a hex text field
 * with a swatch. The picker keeps no color of its own: each edit goes to the caller as a full Hsva
 * through onChange, and the caller passes the new value back in to move the thumbs and redraw the
 * gradients. Gesture handlers read the latest color and callback through rememberUpdatedState,
 * because their pointerInput(Unit) blocks start once and are never restarted. The only local state
 * is the hex field's text, which resets whenever the incoming color's hex string changes.
 */
package io.dortanor.app.ui.theme.custom.pickers

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * If the caller ignores onChange, the picker stays at the hsva that was passed in. The hue and
 * alpha lambdas copy the hsva of the current composition, so they keep every other channel as it
 * is.
 */
@Composable
fun HsvAlphaPicker(
    hsva: Hsva,
    onChange: (Hsva) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        SvPlane(hsva = hsva, onChange = onChange)
        Spacer(Modifier.height(12.dp))
        HueBar(hue = hsva.hue, onHueChange = { onChange(hsva.copy(hue = it)) })
        Spacer(Modifier.height(12.dp))
        // The track color is forced opaque so its gradient runs from fully transparent to fully
        // opaque, whatever the current alpha is.
        AlphaBar(
            color = Hsva(hsva.hue, hsva.saturation, hsva.value, 1f).toComposeColor(),
            alpha = hsva.alpha,
            onAlphaChange = { onChange(hsva.copy(alpha = it)) },
        )
        Spacer(Modifier.height(12.dp))
        HexPreviewRow(hsva = hsva, onChange = onChange)
    }
}

@Composable
private fun SvPlane(hsva: Hsva, onChange: (Hsva) -> Unit) {
    val pureHueColor = Hsva(hsva.hue, 1f, 1f, 1f).toComposeColor()
    // The pointerInput keys never change, so without these the gesture coroutines would keep the
    // first hsva and onChange. Later S/V edits would then overwrite hue or alpha changes with
    // stale values.
    val currentState by rememberUpdatedState(hsva)
    val currentOnChange by rememberUpdatedState(onChange)

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.4f)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .pointerInput(Unit) {
                // A tap sets S/V at once. The drag handler sets it at the press point and again on
                // every move.
                detectTapGestures { offset ->
                    emitSv(offset, size.width.toFloat(), size.height.toFloat(), currentState, currentOnChange)
                }
            }
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { offset ->
                        emitSv(offset, size.width.toFloat(), size.height.toFloat(), currentState, currentOnChange)
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        emitSv(change.position, size.width.toFloat(), size.height.toFloat(), currentState, currentOnChange)
                    },
                )
            },
    ) {
        // Horizontal: white to pure hue (saturation)
        drawRect(brush = Brush.horizontalGradient(listOf(Color.White, pureHueColor)))
        // Vertical overlay: transparent to black (value)
        drawRect(brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))

        // Indicator at the current (saturation, value)
        val cx = hsva.saturation * size.width
        // Value 1 is the top edge, so y is inverted. For example, value 0.25 on a 400px-tall plane
        // puts the ring at y=300.
        val cy = (1f - hsva.value) * size.height
        // A thick white ring under a thin black one keeps the indicator visible on both light and
        // dark parts of the plane.
        drawCircle(color = Color.White, radius = 10f, center = Offset(cx, cy), style = Stroke(width = 3f))
        drawCircle(color = Color.Black, radius = 10f, center = Offset(cx, cy), style = Stroke(width = 1f))
    }
}

/**
 * Reverses the indicator mapping, keeping hue and alpha from current. Clamping matters because
 * drags can leave the canvas: x=-20 gives s=0, and y past the bottom gives v=0.
 */
private fun emitSv(pos: Offset, width: Float, height: Float, current: Hsva, onChange: (Hsva) -> Unit) {
    val s = (pos.x / width).coerceIn(0f, 1f)
    val v = (1f - pos.y / height).coerceIn(0f, 1f)
    onChange(current.copy(saturation = s, value = v))
}

@Composable
private fun HueBar(hue: Float, onHueChange: (Float) -> Unit) {
    // Seven stops at 0, 60, ..., 360 degrees; the last one repeats the first hue, so the strip
    // covers the full circle. The stops depend on no input, so remember has no key.
    val colors = remember {
        (0..6).map { Hsva(it * 60f, 1f, 1f, 1f).toComposeColor() }
    }
    // Progress is hue/360. A tap three quarters along the track gives hue 270.
    TrackBar(
        brush = Brush.horizontalGradient(colors),
        color = Hsva(hue, 1f, 1f, 1f).toComposeColor(),
        progress = hue / 360f,
        onProgressChange = { onHueChange((it * 360f).coerceIn(0f, 360f)) },
    )
}

@Composable
private fun AlphaBar(color: Color, alpha: Float, onAlphaChange: (Float) -> Unit) {
    // A checkerboard canvas is stacked under a TrackBar with a null brush, so the track adds only
    // its thumb over the alpha gradient.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp)),
    ) {
        // checkerboard under transparent gradient
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawCheckerboard(8f)
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(color.copy(alpha = 0f), color),
                ),
            )
        }
        TrackBar(
            brush = null,
            color = color.copy(alpha = alpha),
            progress = alpha,
            onProgressChange = { onAlphaChange(it.coerceIn(0f, 1f)) },
        )
    }
}

/** A horizontal track with a draggable thumb. Optionally paints a background [brush]. */
@Composable
private fun TrackBar(
    brush: Brush?,
    color: Color,
    progress: Float,
    onProgressChange: (Float) -> Unit,
) {
    // The reason matches SvPlane: the pointerInput(Unit) blocks would otherwise keep calling the
    // first callback.
    val currentOnProgress by rememberUpdatedState(onProgressChange)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .pointerInput(Unit) {
                // The fraction is not clamped here and can fall outside 0..1. HueBar and AlphaBar
                // each clamp it in their own callback.
                detectTapGestures { offset -> currentOnProgress(offset.x / size.width) }
            }
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    change.consume()
                    currentOnProgress(change.position.x / size.width)
                }
            },
    ) {
        if (brush != null) drawRect(brush = brush)
        // Clamping keeps the thumb on the track even if progress arrives outside 0..1.
        val cx = (progress.coerceIn(0f, 1f)) * size.width
        val cy = size.height / 2f
        // A white disc of radius 10 under a color disc of radius 8 leaves a 2px white rim around
        // the thumb.
        drawCircle(color = Color.White, radius = 10f, center = Offset(cx, cy))
        drawCircle(color = color, radius = 8f, center = Offset(cx, cy))
    }
}

@Composable
private fun HexPreviewRow(hsva: Hsva, onChange: (Hsva) -> Unit) {
    val hex = hsva.toHexString()
    // Keyed by hex, so the text resets whenever the incoming color changes. While the user types
    // text that does not parse, the typed text stays and no color is sent.
    var text by remember(hex) { mutableStateOf(hex) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Color(0xFFCCCCCC)),
            contentAlignment = Alignment.Center,
        ) {
            // Checkerboard + transparent color preview
            Canvas(modifier = Modifier.size(44.dp)) {
                drawCheckerboard(6f)
                // The swatch is drawn over the checkerboard, so any transparency in the color
                // shows through.
                drawCircle(color = hsva.toComposeColor(), radius = size.minDimension / 2f, center = Offset(size.width / 2f, size.height / 2f))
            }
        }
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                Hsva.fromHex(it.trim())?.let(onChange)
            },
            label = { Text("Hex") },
            singleLine = true,
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Ascii),
            modifier = Modifier.width(180.dp),
        )
    }
}

/**
 * Tiles run row by row from the top-left. The last row and column can spill past the canvas edge;
 * both callers sit inside clipped parents. tile must be positive, or the loops never advance.
 */
private fun DrawScope.drawCheckerboard(tile: Float) {
    var y = 0f
    var row = 0
    while (y < size.height) {
        var x = 0f
        var col = 0
        while (x < size.width) {
            // An even row+col sum picks E0E0E0 and an odd one picks B0B0B0, so neighbouring tiles
            // alternate in both directions.
            val dark = (row + col) % 2 == 0
            drawRect(
                color = if (dark) Color(0xFFE0E0E0) else Color(0xFFB0B0B0),
                topLeft = Offset(x, y),
                size = androidx.compose.ui.geometry.Size(tile, tile),
            )
            x += tile
            col++
        }
        y += tile
        row++
    }
}
