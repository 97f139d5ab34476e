/*
 * Builds the appearance settings screen as one scrolling column of cards, each card reading a
 * preference object's state flow through collectAsState and writing changes straight back through
 * that object's setter with the Android context. No picker keeps its own selection: a tap calls
 * the setter, and the row shows as selected only after the collected flow emits the new value.
 * Custom themes come from ThemeRepository.all. Picking one sets the theme preference and then
 * applies that theme's chat layout, while deleting one waits for a confirmation dialog keyed by
 * pendingDelete. ImportThemeButton opens the system document picker, parses the chosen file with
 * ThemeImporter, and shows one of three dialogs by outcome before anything is saved.
 */
package io.dortanor.app.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.dortanor.app.R
import io.dortanor.app.chat.MediaQuality
import io.dortanor.app.chat.MediaQualityPreference
import io.dortanor.app.ui.theme.ChatLayout
import io.dortanor.app.ui.theme.ChatLayoutPreference
import io.dortanor.app.ui.theme.FontFamilyChoice
import io.dortanor.app.ui.theme.ThemeChoice
import io.dortanor.app.ui.theme.ThemePreference
import io.dortanor.app.ui.theme.TypographyPreference
import io.dortanor.app.ui.theme.toFontFamily
import io.dortanor.app.ui.theme.custom.ThemeRepository
import io.dortanor.app.ui.theme.custom.share.ThemeImporter

/**
 * Navigation is left to the caller through these callbacks, which default to no-ops.
 * onOpenThemeEditor receives either an existing theme id or the literal "new" for a blank theme.
 */
@Composable
fun AppearanceScreen(
    onBack: () -> Unit,
    onOpenThemeEditor: (themeId: String) -> Unit = {},
    onOpenThemeGallery: () -> Unit = {},
) {
    val context = LocalContext.current
    // Each collected flow is a read of the preference state, so a change made by any setter below
    // recomposes the screen with the new value.
    val choice by ThemePreference.choice.collectAsState()
    val customId by ThemePreference.customId.collectAsState()
    val customThemes by ThemeRepository.all.collectAsState()
    val family by TypographyPreference.family.collectAsState()
    val scale by TypographyPreference.scale.collectAsState()
    val chatLayout by ChatLayoutPreference.layout.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(
            text = stringResource(R.string.appearance_title),
            style = MaterialTheme.typography.displayLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(16.dp))

        // A built-in row is selected only when it equals choice, so while choice is Custom none of
        // these rows shows as selected.
        SectionCard(title = stringResource(R.string.appearance_theme)) {
            // Custom themes are picked from their own section below.
            ThemeChoice.values()
                .filter { it != ThemeChoice.Custom }
                .forEach { candidate ->
                    PickerRow(
                        label = themeLabel(candidate),
                        selected = candidate == choice,
                        onClick = { ThemePreference.set(context, candidate) },
                    )
                }
        }
        Spacer(Modifier.height(16.dp))

        SectionCard(title = stringResource(R.string.appearance_chat_layout)) {
            PickerRow(
                label = stringResource(R.string.appearance_chat_layout_stacked),
                selected = chatLayout == ChatLayout.Stacked,
                onClick = { ChatLayoutPreference.set(context, ChatLayout.Stacked) },
            )
            PickerRow(
                label = stringResource(R.string.appearance_chat_layout_bubbles),
                selected = chatLayout == ChatLayout.Bubbles,
                onClick = { ChatLayoutPreference.set(context, ChatLayout.Bubbles) },
            )
        }
        Spacer(Modifier.height(16.dp))

        // Collected here rather than with the other preferences, but it is still read during
        // composition, so the two rows below update as soon as the flow emits.
        val mediaDefault by MediaQualityPreference.default.collectAsState()
        SectionCard(title = "Default media quality") {
            PickerRow(
                label = "Compressed (≈1280 px / 720p, smaller files)",
                selected = mediaDefault == MediaQuality.Compressed,
                onClick = { MediaQualityPreference.set(context, MediaQuality.Compressed) },
            )
            PickerRow(
                label = "Original size",
                selected = mediaDefault == MediaQuality.Original,
                onClick = { MediaQualityPreference.set(context, MediaQuality.Original) },
            )
        }

        Spacer(Modifier.height(16.dp))

        // Holds the id of the theme awaiting delete confirmation, and null means no dialog. It
        // uses plain remember, so a configuration change such as rotation drops a pending
        // confirmation.
        var pendingDelete by remember { mutableStateOf<String?>(null) }
        SectionCard(title = "Custom themes") {
            // A row is active only when both conditions hold: the theme choice is Custom and
            // customId matches. customId alone does not show which theme is in use.
            customThemes.forEach { theme ->
                CustomThemeRow(
                    name = theme.name,
                    isActive = choice == ThemeChoice.Custom && customId == theme.id,
                    onPick = {
                        ThemePreference.setCustom(context, theme.id)
                        ChatLayoutPreference.applyFromTheme(context, theme.chatLayout)
                    },
                    onEdit = { onOpenThemeEditor(theme.id) },
                    onDelete = { pendingDelete = theme.id },
                )
            }
            // Exactly one hint line shows: an empty-list message, or the long-press tip once at
            // least one theme exists.
            if (customThemes.isEmpty()) {
                Text(
                    text = "No custom themes yet.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                )
            } else {
                Text(
                    text = "Long-press a theme for edit / delete.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(4.dp),
                )
            }
            // The lookup can miss if the theme has already left the list. In that case orEmpty
            // leaves empty quotes in the message instead of failing.
            pendingDelete?.let { id ->
                val target = customThemes.firstOrNull { it.id == id }
                AlertDialog(
                    onDismissRequest = { pendingDelete = null },
                    title = { Text("Delete custom theme?") },
                    text = { Text("\"${target?.name.orEmpty()}\" will be removed.") },
                    confirmButton = {
                        TextButton(onClick = {
                            ThemeRepository.delete(id)
                            if (customId == id) {
                                // The check looks only at customId, so it also resets to System
                                // and Stacked when a built-in theme is active but customId still
                                // names the deleted theme. This keeps the preferences from
                                // pointing at a theme that no longer exists.
                                ThemePreference.set(context, ThemeChoice.System)
                                ChatLayoutPreference.set(context, ChatLayout.Stacked)
                            }
                            pendingDelete = null
                        }) { Text("Delete") }
                    },
                    dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
                )
            }
            // "new" is passed where a theme id normally goes, telling the editor to start a blank
            // theme.
            TextButton(
                onClick = { onOpenThemeEditor("new") },
                modifier = Modifier.padding(top = 4.dp),
            ) { Text("+ New theme") }
            TextButton(onClick = onOpenThemeGallery) {
                Text("📚 Browse theme gallery", color = MaterialTheme.colorScheme.primary)
            }
            // Sits inside the custom-themes card so that imported themes appear in the list above
            // once saved.
            ImportThemeButton()
        }
        Spacer(Modifier.height(16.dp))

        SectionCard(title = stringResource(R.string.appearance_font_family)) {
            // Each option is drawn in its own typeface through previewFamily, so the label doubles
            // as a preview.
            FontFamilyChoice.values().forEach { candidate ->
                PickerRow(
                    label = fontLabel(candidate),
                    selected = candidate == family,
                    onClick = { TypographyPreference.setFamily(context, candidate) },
                    previewFamily = candidate.toFontFamily(),
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        // The title carries the live percentage. For example, a scale of 1.25f shows as "… —
        // 125%".
        SectionCard(title = stringResource(R.string.appearance_text_size) + " — " + percent(scale)) {
            // The slider is bound to the collected scale and writes every drag step straight to
            // the preference, within 0.85 to 1.4.
            Slider(
                value = scale,
                onValueChange = { TypographyPreference.setScale(context, it) },
                valueRange = 0.85f..1.4f,
            )
            // A small and a large "A" mark the low and high ends of the slider.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    "A",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "A",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The comparison is exact, so any value other than 1.0f keeps the button visible.
            // Reset writes exactly 1.0f, which hides it on the next recomposition.
            if (scale != 1.0f) {
                Spacer(Modifier.height(4.dp))
                TextButton(onClick = { TypographyPreference.setScale(context, 1.0f) }) {
                    Text("Reset to 100%")
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        TextButton(onClick = onBack) { Text(stringResource(R.string.common_back)) }
    }
}

/**
 * Wraps each settings group in a rounded card with a primary-coloured title and an 8 dp gap. The
 * content lambda runs inside a Column, so the children a caller emits stack vertically.
 */
@Composable
private fun SectionCard(title: String, content: @Composable () -> Unit) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

/**
 * A tap picks the theme and a long press opens an Edit/Delete menu. The Box lets the DropdownMenu
 * anchor to the row, and menuOpen is per row, so each row has its own menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CustomThemeRow(
    name: String,
    isActive: Boolean,
    onPick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = onPick, onLongClick = { menuOpen = true })
                .background(
                    if (isActive) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
                    else Color.Transparent,
                    RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 4.dp, vertical = 6.dp),
        ) {
            // The radio button gets onPick as well, so tapping the button itself selects the theme
            // just like tapping the row.
            RadioButton(selected = isActive, onClick = onPick)
            Text(
                name,
                color = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
            )
        }
        // Both items close the menu before calling back, so the menu is already gone when the
        // delete dialog or the editor opens.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(text = { Text("Edit") }, onClick = { menuOpen = false; onEdit() })
            DropdownMenuItem(
                text = { Text("Delete", color = MaterialTheme.colorScheme.error) },
                onClick = { menuOpen = false; onDelete() },
            )
        }
    }
}

/**
 * A single-choice row where both the whole row and its radio button call onClick. When selected,
 * the background gets a primary tint at 8% alpha and the label turns primary.
 */
@Composable
private fun PickerRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    previewFamily: androidx.compose.ui.text.font.FontFamily? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(
                if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
                else Color.Transparent,
                RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 4.dp, vertical = 6.dp)
    ) {
        RadioButton(selected = selected, onClick = onClick)
        // With a null previewFamily, the label keeps bodyLarge's own font family.
        Text(
            text = label,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge.copy(
                fontFamily = previewFamily ?: MaterialTheme.typography.bodyLarge.fontFamily,
            ),
            modifier = Modifier.weight(1f),
        )
        trailing?.invoke()
    }
}

/**
 * toInt truncates rather than rounds, so 1.234f gives 123.4, which shows as "123%".
 */
private fun percent(scale: Float): String = "${(scale * 100).toInt()}%"

/**
 * Custom is filtered out of the theme picker, but the when is used as an expression and must cover
 * every constant, so Custom gets a plain literal.
 */
@Composable
private fun themeLabel(choice: ThemeChoice): String = when (choice) {
    ThemeChoice.System -> stringResource(R.string.appearance_theme_system)
    ThemeChoice.Light -> stringResource(R.string.appearance_theme_light)
    ThemeChoice.Dark -> stringResource(R.string.appearance_theme_dark)
    ThemeChoice.MoscowNights -> stringResource(R.string.appearance_theme_moscow)
    ThemeChoice.KyotoWisteria -> stringResource(R.string.appearance_theme_kyoto)
    ThemeChoice.Custom -> "Custom"
}

/**
 * One branch per FontFamilyChoice constant. Because the when is an exhaustive expression, a new
 * constant will not compile until it has a label here.
 */
@Composable
private fun fontLabel(choice: FontFamilyChoice): String = when (choice) {
    FontFamilyChoice.Default -> stringResource(R.string.appearance_font_default)
    FontFamilyChoice.Serif -> stringResource(R.string.appearance_font_serif)
    FontFamilyChoice.Mono -> stringResource(R.string.appearance_font_mono)
    FontFamilyChoice.Cursive -> stringResource(R.string.appearance_font_cursive)
}

/**
 * outcome holds the parsed result awaiting the user's decision, and null means no dialog. The
 * launcher ignores a null uri, which is what OpenDocument returns when the picker is cancelled.
 */
@Composable
private fun ImportThemeButton() {
    val context = LocalContext.current
    var outcome by remember { mutableStateOf<ThemeImporter.Outcome?>(null) }
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) outcome = ThemeImporter.parse(context, uri)
    }
    TextButton(onClick = { picker.launch(arrayOf("*/*")) }) {
        Text("⤓ Import shared theme (.scthemecustom / .json)")
    }
    // outcome is a delegated var, so Kotlin cannot smart-cast it. Copying it to a local val allows
    // the type checks in the when below.
    val current = outcome
    if (current != null) {
        // Valid and Unsigned both save through ThemeImporter.saveNow on confirm, and neither calls
        // ThemePreference, so the active theme stays as it is. Valid shows the signer fingerprint
        // and Unsigned shows the reason it could not be verified. Rejected offers only Close and
        // saves nothing.
        when (current) {
            is ThemeImporter.Outcome.Valid -> AlertDialog(
                onDismissRequest = { outcome = null },
                title = { Text("Import signed theme?") },
                text = {
                    Text(
                        "\"${current.theme.name}\" is signed.\n" +
                            "Signer fingerprint: ${current.fingerprint}\n\n" +
                            "Importing adds the theme to your list. It won't switch your active theme.",
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        ThemeImporter.saveNow(current.theme)
                        outcome = null
                    }) { Text("Import") }
                },
                dismissButton = { TextButton(onClick = { outcome = null }) { Text("Cancel") } },
            )
            is ThemeImporter.Outcome.Unsigned -> AlertDialog(
                onDismissRequest = { outcome = null },
                title = { Text("Unsigned theme") },
                text = {
                    Text(
                        "\"${current.theme.name}\" could not be verified (${current.reason}). " +
                            "Import it anyway?",
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        ThemeImporter.saveNow(current.theme)
                        outcome = null
                    }) { Text("Import") }
                },
                dismissButton = { TextButton(onClick = { outcome = null }) { Text("Cancel") } },
            )
            is ThemeImporter.Outcome.Rejected -> AlertDialog(
                onDismissRequest = { outcome = null },
                title = { Text("Cannot import theme") },
                text = { Text(current.reason) },
                confirmButton = { TextButton(onClick = { outcome = null }) { Text("Close") } },
            )
        }
    }
}
