/*
 * Builds the custom theme editor. A working CustomTheme is held in state, replaced by copy on each
 * edit, resolved on every recomposition and drawn in a fixed-height preview whose drawing is
 * recorded into a graphics layer. Edits go through update and its nested helpers, which create
 * missing sub-objects with defaults before changing one field. Publishing is a chain of states:
 * the top bar sets the snapshot flag, an effect turns the recorded layer into PNG bytes, and a
 * second effect passes those bytes to publishThemeFromEditor. Delete and error dialogs follow
 * their own flags.
 */
package io.dortanor.app.ui.theme.custom.editor

import android.graphics.Bitmap
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.dortanor.app.auth.CurrentUser
import io.dortanor.app.ui.theme.ChatLayout
import io.dortanor.app.ui.theme.ChatLayoutPreference
import io.dortanor.app.ui.theme.ThemeChoice
import io.dortanor.app.ui.theme.ThemePreference
import io.dortanor.app.ui.theme.custom.BackgroundStyle
import io.dortanor.app.ui.theme.custom.BubbleSide
import io.dortanor.app.ui.theme.custom.BubbleStyle
import io.dortanor.app.ui.theme.custom.ComposerStyle
import io.dortanor.app.ui.theme.custom.CustomTheme
import io.dortanor.app.ui.theme.custom.CustomThemeResolver
import io.dortanor.app.ui.theme.custom.ThemePaint
import io.dortanor.app.ui.theme.custom.ThemePalette
import io.dortanor.app.ui.theme.custom.ThemeRepository
import io.dortanor.app.ui.theme.custom.WallpaperRef
import io.dortanor.app.ui.theme.custom.parseHexColor
import io.dortanor.app.ui.theme.custom.pickers.CornerRadiusControl
import io.dortanor.app.ui.theme.custom.pickers.HsvAlphaPicker
import io.dortanor.app.ui.theme.custom.pickers.Hsva
import io.dortanor.app.ui.theme.custom.pickers.PaintEditor
import io.dortanor.app.ui.theme.custom.pickers.toBrush
import io.dortanor.app.ui.theme.custom.toHexString
import io.dortanor.app.ui.theme.custom.wallpaper.WallpaperPickerSection
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID

/**
 * Creates ("new") or edits the custom theme [themeId]: every token is edited against a live
 * [RichSamplePreview]; Save, Publish and Delete sit in the top bar.
 */
@Composable
fun ThemeEditorScreen(themeId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The id new means a fresh theme. Any other id is looked up in ThemeRepository, and a null
    // result also falls through to a fresh theme.
    val existing = remember(themeId) { if (themeId == "new") null else ThemeRepository.get(themeId) }
    // Keyed on themeId, so switching to another id drops unsaved edits. A fresh theme gets a
    // random UUID, the name My theme, the current instant as an ISO-8601 createdAt, and isDark set
    // to true.
    val workingState = remember(themeId) {
        mutableStateOf(
            existing ?: CustomTheme(
                id = UUID.randomUUID().toString(),
                name = "My theme",
                createdAt = Instant.now().toString(),
                isDark = true,
            )
        )
    }
    val role = CurrentUser.role.collectAsState()
    // Asks CurrentUser to refresh once when the screen enters composition.
    LaunchedEffect(Unit) { CurrentUser.refresh() }
    // Until a role is known, a null role reads as user. derivedStateOf recomposes readers only
    // when the resulting string changes.
    val roleState = remember { derivedStateOf { role.value ?: "user" } }
    val publishingState = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val snapshotRequestedState = remember { mutableStateOf(false) }
    val pendingPublishPreviewState = remember { mutableStateOf<ByteArray?>(null) }
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    // The preview box records its drawing into this layer on every draw, so the snapshot effect
    // reads the last drawn frame.
    val previewLayer = rememberGraphicsLayer()

    // Publish: the top bar asks for a snapshot, the preview is captured to PNG, then sent.
    LaunchedEffect(snapshotRequestedState.value) {
        // The effect relaunches whenever the flag changes, including when it is reset to false,
        // and this return makes that pass do nothing.
        if (!snapshotRequestedState.value) return@LaunchedEffect
        runCatching {
            val bitmap = previewLayer.toImageBitmap().asAndroidBitmap()
            // PNG is lossless, so the encoder ignores the quality value of 100.
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }.onSuccess { pendingPublishPreviewState.value = it }
            .onFailure {
                errorMessageState.value = "Couldn't capture the preview: ${it.message}"
                publishingState.value = false
                snapshotRequestedState.value = false
            }
    }
    LaunchedEffect(pendingPublishPreviewState.value) {
        // Keyed on the byte array, so each new capture relaunches it. A null value does nothing.
        val bytes = pendingPublishPreviewState.value ?: return@LaunchedEffect
        publishThemeFromEditor(
            bytes, ctx, workingState, errorMessageState, publishingState,
            snapshotRequestedState, pendingPublishPreviewState,
        )
    }

    // This snapshot is read once per composition. update reads workingState.value at call time
    // instead, so two edits in one callback build on each other: the border slider's self change
    // is still present when its other change runs.
    val working = workingState.value
    fun update(f: (CustomTheme) -> CustomTheme) {
        workingState.value = f(workingState.value)
    }
    // Each helper supplies a default sub-object when the theme has none. Editing one bubble field
    // on a theme without bubbles creates BubbleStyle() and sets only that field.
    fun bubble(f: (BubbleStyle) -> BubbleStyle) = update { it.copy(bubble = f(it.bubble ?: BubbleStyle())) }
    // own true edits self and false edits other. Both paths go through bubble, so a missing
    // BubbleStyle and BubbleSide are both created on the way.
    fun side(own: Boolean, f: (BubbleSide) -> BubbleSide) = bubble {
        if (own) it.copy(self = f(it.self ?: BubbleSide())) else it.copy(other = f(it.other ?: BubbleSide()))
    }
    fun composer(f: (ComposerStyle) -> ComposerStyle) = update { it.copy(composer = f(it.composer ?: ComposerStyle())) }
    fun palette(f: (ThemePalette) -> ThemePalette) = update { it.copy(palette = f(it.palette ?: ThemePalette())) }
    // Unset tokens show the colour the resolver currently falls back to.
    val resolved = CustomThemeResolver.resolve(working)
    val scheme = resolved.colorScheme

    Scaffold(
        topBar = {
            ThemeEditorTopBar(
                existing, onBack, workingState, ctx, roleState, publishingState,
                errorMessageState, snapshotRequestedState, showDeleteConfirmState,
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // The modifier records the preview into previewLayer and then draws that layer. What
            // is shown and what is captured for publishing are therefore the same drawing.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(320.dp)
                    .drawWithContent {
                        previewLayer.record { this@drawWithContent.drawContent() }
                        drawLayer(previewLayer)
                    },
            ) {
                RichSamplePreview(working, Modifier.fillMaxSize())
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                EditorSection("About") {
                    OutlinedTextField(
                        value = working.name, onValueChange = { v -> update { it.copy(name = v) } },
                        label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    // An empty field stores null rather than an empty string, so clearing Author
                    // or Description unsets it.
                    OutlinedTextField(
                        value = working.author.orEmpty(),
                        onValueChange = { v -> update { it.copy(author = v.ifEmpty { null }) } },
                        label = { Text("Author") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = working.description.orEmpty(),
                        onValueChange = { v -> update { it.copy(description = v.ifEmpty { null }) } },
                        label = { Text("Description") }, modifier = Modifier.fillMaxWidth(),
                    )
                    TagsField(working.tags) { tags -> update { it.copy(tags = tags) } }
                    SwitchRow("Dark theme", working.isDark) { v -> update { it.copy(isDark = v) } }
                }
                EditorSection("Colours") {
                    // Each row shows the stored hex when it is set and otherwise the resolved
                    // scheme colour. It writes back through palette, which creates a ThemePalette
                    // if none exists.
                    val p = working.palette ?: ThemePalette()
                    ColorField("Primary", p.primary, scheme.primary) { v -> palette { it.copy(primary = v) } }
                    ColorField("On primary", p.onPrimary, scheme.onPrimary) { v -> palette { it.copy(onPrimary = v) } }
                    ColorField("Secondary", p.secondary, scheme.secondary) { v -> palette { it.copy(secondary = v) } }
                    ColorField("On secondary", p.onSecondary, scheme.onSecondary) { v -> palette { it.copy(onSecondary = v) } }
                    ColorField("Background", p.background, scheme.background) { v -> palette { it.copy(background = v) } }
                    ColorField("On background", p.onBackground, scheme.onBackground) { v -> palette { it.copy(onBackground = v) } }
                    ColorField("Surface", p.surface, scheme.surface) { v -> palette { it.copy(surface = v) } }
                    ColorField("On surface", p.onSurface, scheme.onSurface) { v -> palette { it.copy(onSurface = v) } }
                    ColorField("Surface variant", p.surfaceVariant, scheme.surfaceVariant) { v -> palette { it.copy(surfaceVariant = v) } }
                    ColorField("On surface variant", p.onSurfaceVariant, scheme.onSurfaceVariant) { v -> palette { it.copy(onSurfaceVariant = v) } }
                    // The icon tint swatch falls back to the resolved iconTint, or to primary when
                    // that is null.
                    ColorField("Icon tint", working.iconTint, resolved.style.iconTint ?: scheme.primary) { v -> update { it.copy(iconTint = v) } }
                }
                EditorSection("Bubbles") {
                    val b = working.bubble ?: BubbleStyle()
                    // The control works in whole dp, so a default radius read as a float is
                    // truncated: 12.5 shows as 12.
                    val radius = b.radius ?: resolved.style.bubbleRadius.value.toInt()
                    // An unset tail shows the main radius. onChange writes the radius, the tail
                    // and the override flag in one copy.
                    CornerRadiusControl(
                        radius = radius,
                        tailRadius = b.tailRadius ?: radius,
                        differentTail = b.useTailOverride,
                        isMirrored = false,
                        onChange = { r, t, diff -> bubble { it.copy(radius = r, tailRadius = t, useTailOverride = diff) } },
                    )
                    PaintField("My bubbles", b.self?.fill, scheme.primary) { v -> side(true) { it.copy(fill = v) } }
                    ColorField("My text", b.self?.textColor, scheme.onPrimary) { v -> side(true) { it.copy(textColor = v) } }
                    PaintField("Their bubbles", b.other?.fill, scheme.surfaceVariant) { v -> side(false) { it.copy(fill = v) } }
                    ColorField("Their text", b.other?.textColor, scheme.onSurface) { v -> side(false) { it.copy(textColor = v) } }
                    // One width serves both sides: the slider reads the own side's width and
                    // writes the same whole number to self and then to other. Dragging to 2.7
                    // stores 2 on both sides, and coerceIn keeps the value between 0 and 4.
                    val borderWidth = b.self?.borderWidth ?: 0
                    Text("Border: $borderWidth dp", style = MaterialTheme.typography.bodyMedium)
                    Slider(
                        value = borderWidth.toFloat(),
                        onValueChange = { w ->
                            val width = w.toInt().coerceIn(0, 4)
                            side(true) { it.copy(borderWidth = width) }
                            side(false) { it.copy(borderWidth = width) }
                        },
                        valueRange = 0f..4f,
                    )
                    // The border colour row appears only while the width is above zero. A chosen
                    // hex is stored as a solid paint on both sides, and Reset sets both borders to
                    // null.
                    if (borderWidth > 0) {
                        ColorField("Border colour", b.self?.border?.primaryHex, resolved.style.bubbleBorderColor) { v ->
                            val paint = v?.let { ThemePaint.Solid(it) }
                            side(true) { it.copy(border = paint) }
                            side(false) { it.copy(border = paint) }
                        }
                    }
                }
                EditorSection("Composer") {
                    val c = working.composer ?: ComposerStyle()
                    PaintField("Bar", c.container, scheme.surface) { v -> composer { it.copy(container = v) } }
                    PaintField("Text field", c.fieldContainer, scheme.surfaceVariant) { v -> composer { it.copy(fieldContainer = v) } }
                    // An unset radius shows the resolver's default as whole dp. Moving a slider
                    // stores a value from 0 to 48.
                    RadiusSlider("Bar radius", c.radius ?: resolved.style.composerRadius.value.toInt()) { v -> composer { it.copy(radius = v) } }
                    RadiusSlider("Field radius", c.fieldRadius ?: resolved.style.composerFieldRadius.value.toInt()) { v -> composer { it.copy(fieldRadius = v) } }
                }
                EditorSection("Background") {
                    val bg = working.background
                    // Wallpaper mode is held locally until an image is picked, so no wallpaper
                    // without an id ever reaches the theme.
                    var wallpaperMode by remember { mutableStateOf(bg is BackgroundStyle.Wallpaper) }
                    // Theme colour is selected only when the theme has no background and wallpaper
                    // mode is off. Choosing it clears both.
                    ChoiceRow("Theme colour", bg == null && !wallpaperMode) {
                        wallpaperMode = false
                        update { it.copy(background = null) }
                    }
                    // Choosing Paint keeps an existing solid or gradient. Otherwise it seeds a
                    // solid paint with the current resolved background colour as eight-digit hex.
                    ChoiceRow("Paint", bg is BackgroundStyle.Solid || bg is BackgroundStyle.Gradient) {
                        wallpaperMode = false
                        if (bg !is BackgroundStyle.Solid && bg !is BackgroundStyle.Gradient) {
                            update { it.copy(background = BackgroundStyle.Solid(ThemePaint.Solid(scheme.background.toHexString()))) }
                        }
                    }
                    // Choosing Wallpaper drops any paint background to null and turns on the local
                    // flag. The picker then shows while the theme itself still has no background.
                    ChoiceRow("Wallpaper", bg is BackgroundStyle.Wallpaper || wallpaperMode) {
                        wallpaperMode = true
                        if (bg !is BackgroundStyle.Wallpaper) update { it.copy(background = null) }
                    }
                    val paint = when (bg) {
                        is BackgroundStyle.Solid -> bg.paint
                        is BackgroundStyle.Gradient -> bg.paint
                        else -> null
                    }
                    if (paint != null) {
                        // A solid result is stored as BackgroundStyle.Solid and any other paint as
                        // Gradient, so the background case follows the paint type the editor
                        // returns.
                        PaintEditor(paint = paint, onChange = { p ->
                            update {
                                it.copy(background = if (p is ThemePaint.Solid) BackgroundStyle.Solid(p) else BackgroundStyle.Gradient(p))
                            }
                        })
                    }
                    if (bg is BackgroundStyle.Wallpaper || wallpaperMode) {
                        // Only a local reference is passed to the picker; any other wallpaper
                        // reference reads as none here.
                        val local = (bg as? BackgroundStyle.Wallpaper)?.wallpaper as? WallpaperRef.Local
                        WallpaperPickerSection(
                            currentRef = local,
                            onPicked = { id -> update { it.copy(background = BackgroundStyle.Wallpaper(WallpaperRef.Local(id, local?.dimOpacity ?: 0f))) } },
                            onDimChange = { d -> if (local != null) update { it.copy(background = BackgroundStyle.Wallpaper(local.copy(dimOpacity = d))) } },
                            onClear = {
                                wallpaperMode = false
                                update { it.copy(background = null) }
                            },
                        )
                    }
                }
                EditorSection("Chat layout") {
                    // null keeps the user's own layout. A chosen layout is stored as its lowercase
                    // name, and the row check ignores case, so a stored id in any casing still
                    // selects its row.
                    ChoiceRow("Keep the user's layout", working.chatLayout == null) { update { it.copy(chatLayout = null) } }
                    ChatLayout.values().forEach { layout ->
                        val id = layout.name.lowercase()
                        ChoiceRow(layout.name, working.chatLayout.equals(id, ignoreCase = true)) { update { it.copy(chatLayout = id) } }
                    }
                }
            }
        }
    }

    // Any non-null message shows this dialog, and OK or dismissing clears it.
    errorMessageState.value?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessageState.value = null },
            title = { Text("Theme problem") },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { errorMessageState.value = null }) { Text("OK") } },
        )
    }

    // Only an existing theme can be deleted, so a new, unsaved theme never shows this dialog.
    if (showDeleteConfirmState.value && existing != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmState.value = false },
            title = { Text("Delete custom theme?") },
            text = { Text("\"${existing.name}\" will be removed.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirmState.value = false
                    ThemeRepository.delete(existing.id)
                    // Same fallback as the Appearance screen: never leave the preference on a
                    // theme that no longer exists.
                    if (ThemePreference.customId.value == existing.id) {
                        ThemePreference.set(ctx, ThemeChoice.System)
                        ChatLayoutPreference.set(ctx, ChatLayout.Stacked)
                    }
                    onBack()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmState.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Wraps each editor group in a rounded card with a primary-coloured title and 8dp between
 * children. The chrome uses the app's current MaterialTheme, not the theme being edited; only the
 * preview shows the edited theme.
 */
@Composable
private fun EditorSection(title: String, content: @Composable () -> Unit) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            content()
        }
    }
}

/**
 * Each keystroke splits on commas, trims, lowercases and drops empty pieces. Typing Dark, , Gold,
 * sends [dark, gold] while the field still shows the trailing comma. The text is seeded once from
 * tags and is not re-synced afterwards.
 */
@Composable
private fun TagsField(tags: List<String>, onChange: (List<String>) -> Unit) {
    // The raw text is kept locally so typing a trailing comma is not swallowed.
    var text by remember { mutableStateOf(tags.joinToString(", ")) }
    OutlinedTextField(
        value = text,
        onValueChange = { v ->
            text = v
            onChange(v.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() })
        },
        label = { Text("Tags (comma separated)") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The label takes the spare width, so the switch sits at the row's end.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Both the whole row and the radio button call onClick.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Slider floats are truncated and then clamped, so 47.9 sends 47 and only the far end sends 48.
 */
@Composable
private fun RadiusSlider(label: String, value: Int, onChange: (Int) -> Unit) {
    Text("$label: $value dp", style = MaterialTheme.typography.bodyMedium)
    Slider(
        value = value.toFloat(),
        onValueChange = { onChange(it.toInt().coerceIn(0, 48)) },
        valueRange = 0f..48f,
    )
}

/** A colour token: swatch + label; tapping opens the picker, Reset returns it to the default (null). */
@Composable
private fun ColorField(label: String, hex: String?, fallback: Color, onChange: (String?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // A stored hex that fails to parse shows the fallback instead of throwing.
    val color = hex?.let { runCatching { parseHexColor(it) }.getOrNull() } ?: fallback
    TokenRow(label, hex != null, { open = !open }, { onChange(null) }) {
        Box(Modifier.size(28.dp).clip(CircleShape).drawBehind { drawRect(color) }
            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape))
    }
    if (open) {
        // The picker opens on the colour shown, so an unset token starts from its fallback. Each
        // change is written as eight-digit hex, which makes the token set.
        HsvAlphaPicker(hsva = Hsva.fromComposeColor(color), onChange = { onChange(it.toHexString()) })
    }
}

/** A paint token (solid or gradient); unset shows [fallback]. */
@Composable
private fun PaintField(label: String, paint: ThemePaint?, fallback: Color, onChange: (ThemePaint?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    TokenRow(label, paint != null, { open = !open }, { onChange(null) }) {
        Box(Modifier.size(28.dp).clip(CircleShape).drawBehind {
            // A set paint is drawn as a brush sized to the swatch; an unset token shows the flat
            // fallback colour.
            if (paint != null) drawRect(paint.toBrush(size.width, size.height)) else drawRect(fallback)
        }.border(1.dp, MaterialTheme.colorScheme.outline, CircleShape))
    }
    if (open) {
        // An unset token opens the editor on a solid paint of the fallback colour. Nothing is
        // stored until the editor reports a change.
        PaintEditor(paint = paint ?: ThemePaint.Solid(fallback.toHexString()), onChange = onChange)
    }
}

/**
 * The whole row toggles the token's editor, and Reset appears only while the token is set.
 */
@Composable
private fun TokenRow(
    label: String,
    isSet: Boolean,
    onToggle: () -> Unit,
    onReset: () -> Unit,
    swatch: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        swatch()
        Spacer(Modifier.width(12.dp))
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        if (isSet) TextButton(onClick = onReset) { Text("Reset") }
    }
}
