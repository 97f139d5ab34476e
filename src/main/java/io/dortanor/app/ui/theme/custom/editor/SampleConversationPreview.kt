/*
 * Renders a static mock chat scene so a custom theme can be previewed as it would look in use. The
 * theme is resolved once into a color scheme and a style, which are supplied through MaterialTheme
 * and LocalDortanorStyle. SampleScene then reads the style from that composition local and passes
 * the same instance down to the bubble and composer helpers as a parameter. A wallpaper layer sits
 * under the content in a Box. All buttons have empty click handlers, so the preview changes no
 * state.
 */
package io.dortanor.app.ui.theme.custom.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp
import io.dortanor.app.ui.theme.DortanorStyle
import io.dortanor.app.ui.theme.LocalDortanorStyle
import io.dortanor.app.ui.theme.bubbleBrush
import io.dortanor.app.ui.theme.bubbleShape
import io.dortanor.app.ui.theme.custom.CustomTheme
import io.dortanor.app.ui.theme.custom.CustomThemeResolver
import io.dortanor.app.ui.theme.custom.wallpaper.WallpaperBackground

/**
 * Live preview of a custom theme: one wallpaper background with a few bubbles and the composer over it.
 * Pure presentation: it resolves the theme through [CustomThemeResolver] and renders its children inside
 * [MaterialTheme] + [LocalDortanorStyle], contributing no app state. The wallpaper is drawn via [WallpaperBackground].
 */
@Composable
fun SampleConversationPreview(theme: CustomTheme, modifier: Modifier = Modifier) {
    // No remember wraps this call, so resolve runs again each time this composable recomposes.
    val resolved = CustomThemeResolver.resolve(theme)
    MaterialTheme(colorScheme = resolved.colorScheme) {
        // The provider must enclose SampleScene, because SampleScene reads
        // LocalDortanorStyle.current; outside it, whatever default the local carries would be used
        // instead of the resolved style.
        CompositionLocalProvider(LocalDortanorStyle provides resolved.style) {
            SampleScene(modifier)
        }
    }
}

/** One continuous stage — solid theme bg or a single wallpaper image — with the bubbles + composer on top. */
@Composable
private fun SampleScene(modifier: Modifier = Modifier) {
    val style = LocalDortanorStyle.current
    // Box stacks children in declaration order: the solid background color is painted by this
    // modifier, WallpaperBackground is drawn above it, and the conversation content is drawn last,
    // on top.
    Box(modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
        WallpaperBackground(style.backgroundWallpaperPath, style.backgroundWallpaperDim, Modifier.fillMaxWidth())
        // The style is passed down explicitly rather than re-read in each helper, so every bubble
        // and the composer use the same resolved instance.
        SampleSceneContent(style)
    }
}

/** A short conversation + the composer, all over the wallpaper stage. */
@Composable
private fun SampleSceneContent(style: DortanorStyle) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Incoming rows use Arrangement.Start and the own row uses Arrangement.End, which places
        // bubbles on opposite sides; the 260dp width cap on bubbles keeps short messages from
        // spanning the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            SampleBubble("Hey — you up for the 7pm thing tonight? Lucía's coming too.", isOwn = false, style = style)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            SampleBubble("Yes, I'll grab a table on the terrace.", isOwn = true, style = style)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            SampleBubble("See you then 👋", isOwn = false, style = style)
        }
        Spacer(Modifier.height(4.dp))
        SampleComposer(style = style)
    }
}

/**
 * Modifier order matters here: clip comes before drawBehind, so the brush rectangle is cut to the
 * bubble shape. The border reuses that shape and is added only when bubbleBorderWidth is positive;
 * zero gives no outline. Padding comes last, so it insets only the text and not the painted
 * background.
 */
@Composable
private fun SampleBubble(text: String, isOwn: Boolean, style: DortanorStyle) {
    val shape = style.bubbleShape(isOwn)
    // Own bubbles take the primary role and others take surfaceVariant; this color is handed to
    // bubbleBrush together with the measured size inside drawBehind.
    val containerColor = if (isOwn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    // Text follows its bubble's container, unless the style sets a dedicated override.
    val textColor = if (isOwn) style.ownBubbleTextOverride ?: MaterialTheme.colorScheme.onPrimary
    else style.otherBubbleTextOverride ?: MaterialTheme.colorScheme.onSurface
    // Hand-built so the bubble carries the style's brush and optional outline.
    Box(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .clip(shape)
            .drawBehind { drawRect(style.bubbleBrush(isOwn, size.width, size.height, containerColor)) }
            .then(
                if (style.bubbleBorderWidth > 0.dp) Modifier.border(style.bubbleBorderWidth, style.bubbleBorderColor, shape) else Modifier,
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(text = text, color = textColor, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A composer row (attach + field box + send). The field/container fall back to solid M3 roles when
 * their style knob is `null`.
 */
@Composable
private fun SampleComposer(style: DortanorStyle) {
    // Each of these falls back independently. For example, a style with composerContainer set but
    // iconTint null gets its own container color and a primary-colored attach icon and send
    // button.
    val containerColor = style.composerContainer ?: MaterialTheme.colorScheme.surface
    val fieldColor = style.composerFieldContainer ?: MaterialTheme.colorScheme.surfaceVariant
    val actionTint = style.iconTint ?: MaterialTheme.colorScheme.primary

    // The background is applied before padding, so the rounded container covers the padded area
    // and the icons sit inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(containerColor, RoundedCornerShape(style.composerRadius))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Attach button, tinted with the action color.
        IconButton(onClick = {}) {
            Icon(Icons.Filled.Add, contentDescription = null, tint = actionTint)
        }
        // Field box taking the remaining width.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .background(fieldColor, RoundedCornerShape(style.composerFieldRadius))
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // This is a static placeholder label, not an editable field, so the preview accepts no
            // input.
            Text("Message…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.width(8.dp))
        // The disabled colors repeat the enabled ones, so the send button looks the same in either
        // state. Its icon uses onPrimary whatever actionTint resolves to.
        FilledIconButton(
            onClick = {},
            shape = RoundedCornerShape(style.buttonRadius),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = actionTint,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                disabledContainerColor = actionTint,
                disabledContentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null) }
    }
}
