/*
 * Renders a static chat mockup styled entirely by a CustomTheme so theme edits can be checked
 * against realistic content. RichSamplePreview resolves the theme and installs its color scheme
 * and DortanorStyle; RichScene reads the style once and hands it down explicitly to each helper,
 * while the helpers read colors from MaterialTheme. Optional style colors such as icon tint,
 * composer fills and bubble text overrides fall back to scheme colors when null. The composer
 * buttons are disabled with empty handlers, so the scene only displays.
 */
package io.dortanor.app.ui.theme.custom.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.dortanor.app.ui.theme.DortanorStyle
import io.dortanor.app.ui.theme.LocalDortanorStyle
import io.dortanor.app.ui.theme.bubbleBrush
import io.dortanor.app.ui.theme.bubbleShape
import io.dortanor.app.ui.theme.custom.CustomTheme
import io.dortanor.app.ui.theme.custom.CustomThemeResolver
import io.dortanor.app.ui.theme.custom.wallpaper.WallpaperBackground

/**
 * A live themed chat scene: every editor token flows through [CustomThemeResolver] into an
 * embedded MaterialTheme + DortanorStyle, so edits are visible immediately. It renders a mini
 * conversation: top bar, sender label, a bubble run (incl. own messages), a link-preview card,
 * a reply-quote and a composer.
 */
@Composable
fun RichSamplePreview(theme: CustomTheme, modifier: Modifier = Modifier) {
    // Resolution runs directly in composition with no remember, so each recomposition recomputes
    // the scheme and style from the current theme.
    val resolved = CustomThemeResolver.resolve(theme)
    val colors = resolved.colorScheme
    val style = resolved.style

    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(LocalDortanorStyle provides style) {
            // RichScene reads both MaterialTheme.colorScheme and LocalDortanorStyle, so it has to be
            // called inside both providers.
            RichScene(modifier)
        }
    }
}

/**
 * Lays out a fixed sequence of sample elements over the wallpaper; every piece reads the providers
 * installed by RichSamplePreview, so this must not be called outside them.
 */
@Composable
private fun RichScene(modifier: Modifier) {
    // Read once here and passed as a parameter, so the helpers below all use this same style
    // instance.
    val style = LocalDortanorStyle.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Drawn before the Column inside the Box, so it layers above the background color and
        // below all scene content.
        WallpaperBackground(style.backgroundWallpaperPath, style.backgroundWallpaperDim, Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize().padding(10.dp)) {
            FakeTopBar(style)
            Spacer(Modifier.height(8.dp))
            // Flexible scene fills the remaining height so the composer stays pinned at the bottom.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Date divider, "others" thread, bubble runs, link card, reply quote.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("Today", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                SampleSenderLabel("Alex")
                // Start versus End arrangement is what marks a message's side: incoming rows hug
                // the start edge and own rows hug the end edge.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    SampleBubble("Hey \u2014 dinner tonight? 7pm?", fromMe = false, style)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    SampleBubble("Yes! I'll grab the terrace table.", fromMe = true, style)
                }
                // Grouping the bubble and link card in one Column keeps the card stacked under the
                // incoming bubble on the same side.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        SampleBubble("This looks great \u2014 read the review", fromMe = false, style)
                        SampleLinkCard(style)
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // End alignment lines up the quote and the reply bubble on their right edges
                    // even when their widths differ.
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                        SampleReplyQuote("Alex", "This looks great \u2014 read the review", style)
                        SampleBubble("Booked for 7:30. Bring Luc\u00eda.", fromMe = true, style)
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // Composer last -> always pinned at the box bottom, regardless of scene height.
            SampleComposer(style)
        }
    }
}

@Composable
private fun FakeTopBar(style: DortanorStyle) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 14dp corner radius is half of the 28dp size, so the clip turns the square into a
        // circle; the avatar fill is primary at 25% alpha behind a full-strength primary letter.
        Box(
            Modifier.width(28.dp).height(28.dp).clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("A", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        }
        Spacer(Modifier.width(8.dp))
        Text("Alex", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun SampleSenderLabel(name: String) {
    Text(name, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(start = 6.dp, bottom = 2.dp))
}

@Composable
private fun SampleBubble(text: String, fromMe: Boolean, style: DortanorStyle) {
    // Text color prefers the side's override and only then the scheme; for example an own bubble
    // with ownBubbleTextOverride null falls through to onPrimary, while an incoming one with
    // otherBubbleTextOverride null gets onSurface.
    val shape = style.bubbleShape(fromMe)
    val base = if (fromMe) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val textColor = when {
        fromMe && style.ownBubbleTextOverride != null -> style.ownBubbleTextOverride!!
        !fromMe && style.otherBubbleTextOverride != null -> style.otherBubbleTextOverride!!
        fromMe -> MaterialTheme.colorScheme.onPrimary
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Clip comes before drawBehind so the brush rectangle is cut to the bubble shape; the border
    // is added only for a width above 0dp, and padding comes last so it spaces the text inside the
    // painted area, capped at 220dp wide.
    Box(
        Modifier.widthIn(max = 220.dp).clip(shape)
            .drawBehind { drawRect(brush = style.bubbleBrush(fromMe, size.width, size.height, base)) }
            .then(if (style.bubbleBorderWidth > 0.dp) Modifier.border(style.bubbleBorderWidth, style.bubbleBorderColor, shape) else Modifier)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(text, color = textColor, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun SampleReplyQuote(author: String, preview: String, style: DortanorStyle) {
    // Quote accent uses the style's icon tint when set, else the scheme primary, matching the
    // fallback used by the link card and composer.
    val accent = style.iconTint ?: MaterialTheme.colorScheme.primary
    Row(
        Modifier.widthIn(max = 220.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
            .padding(start = 0.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(3.dp).height(24.dp).background(accent, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(6.dp))
        Column {
            Text(author, color = accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
            // Preview is limited to one line with an ellipsis, so a long quoted message never
            // grows the quote taller.
            Text(preview, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun SampleLinkCard(style: DortanorStyle) {
    // Same tint fallback as the reply quote, so the card's accent follows the icon tint setting.
    val tint = style.iconTint ?: MaterialTheme.colorScheme.primary
    Column(
        Modifier.widthIn(max = 220.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface),
    ) {
        Box(
            Modifier.fillMaxWidth().height(72.dp)
                .background(Color(tint.red, tint.green, tint.blue, 0.28f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("\u2605 \u2605 \u2605 \u2605 \u2606", color = tint, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            Text("Terrace bistro review", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("eater.example", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun SampleComposer(style: DortanorStyle) {
    // Each composer color falls back independently: container to surface, field to surfaceVariant,
    // icons to primary.
    val container = style.composerContainer ?: MaterialTheme.colorScheme.surface
    val fieldFill = style.composerFieldContainer ?: MaterialTheme.colorScheme.surfaceVariant
    val primary = style.iconTint ?: MaterialTheme.colorScheme.primary
    // The field and the outer container take separate radii, composerFieldRadius and
    // composerRadius, so each rounding can be edited on its own.
    val fieldShape = RoundedCornerShape(style.composerFieldRadius)
    Row(
        Modifier.fillMaxWidth()
            .background(container, RoundedCornerShape(style.composerRadius))
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled with a no-op handler so the preview cannot be interacted with; the tint is
        // applied explicitly so the icon still shows the themed color.
        IconButton(onClick = {}, enabled = false) { Icon(Icons.Filled.Add, contentDescription = null, tint = primary) }
        // weight(1f) gives the field all width left between the two buttons and the spacer.
        Box(
            Modifier.weight(1f).height(32.dp)
                .background(fieldFill, fieldShape)
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text("Message\u2026", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(6.dp))
        // Disabled colors are set to the enabled ones so the inactive send button still shows the
        // themed primary fill instead of default dimmed disabled colors.
        FilledIconButton(
            onClick = {},
            enabled = false,
            shape = RoundedCornerShape(style.buttonRadius),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                disabledContainerColor = primary,
                disabledContentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        ) { Icon(Icons.Filled.Add, contentDescription = null) }
    }
}
