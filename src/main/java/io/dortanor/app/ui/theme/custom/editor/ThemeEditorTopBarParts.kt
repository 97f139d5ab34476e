/*
 * Builds the theme editor's top app bar: a title, a back button and the action buttons. They act
 * only through the state holders and callbacks passed in. Validator and save errors share
 * errorMessageState. Publish sends nothing itself: it hands off to the screen through
 * publishingState and snapshotRequestedState.
 */
package io.dortanor.app.ui.theme.custom.editor

import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.dortanor.app.ui.theme.custom.CustomTheme
import io.dortanor.app.ui.theme.custom.CustomThemeValidator
import io.dortanor.app.ui.theme.custom.ThemeRepository

/** "New theme" while creating, otherwise the edited theme's name. */
@Composable
internal fun ThemeEditorTopBarTitle(existing: CustomTheme?) {
    // A long theme name is cut to one line, so the bar keeps its height; for a theme named Dusk
    // the title reads Edit Dusk.
    Text(if (existing == null) "New theme" else "Edit ${existing.name}", maxLines = 1)
}

@Composable
internal fun ThemeEditorTopBarNavigation(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The auto-mirrored arrow flips to point right in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

/**
 * Save validates and stores the working theme, then leaves the editor. Publish (admins only)
 * asks the screen for a preview snapshot; the screen then sends it. Delete only opens the
 * confirmation, and only for a theme that is already stored.
 */
@Composable
internal fun RowScope.ThemeEditorTopBarActions(
    workingState: MutableState<CustomTheme>,
    ctx: android.content.Context,
    existing: CustomTheme?,
    onBack: () -> Unit,
    roleState: State<String>,
    publishingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    snapshotRequestedState: MutableState<Boolean>,
    showDeleteConfirmState: MutableState<Boolean>,
) {
    // Publish shows only when the role string is exactly admin; any other value, including a
    // differently cased one, hides it.
    if (roleState.value == "admin") {
        // While publishingState is true a 24 dp spinner takes the button's place, so no second
        // publish can be started from here.
        if (publishingState.value) {
            CircularProgressIndicator(Modifier.size(24.dp))
        } else {
            TextButton(onClick = {
                val errors = CustomThemeValidator.validate(workingState.value)
                if (errors.isNotEmpty()) {
                    // Every validator message goes into one dialog text, one per line, and nothing
                    // is requested while any remain.
                    errorMessageState.value = errors.joinToString("\n")
                } else {
                    // publishingState goes true before the snapshot request, so the spinner shows
                    // at once.
                    publishingState.value = true
                    snapshotRequestedState.value = true
                }
            }) { Text("Publish") }
        }
    }
    if (existing != null) {
        TextButton(onClick = { showDeleteConfirmState.value = true }) { Text("Delete") }
    }
    TextButton(onClick = {
        val errors = CustomThemeValidator.validate(workingState.value)
        if (errors.isNotEmpty()) {
            errorMessageState.value = errors.joinToString("\n")
            // Returning here keeps the editor open with the working theme untouched, so the user
            // can correct it and save again.
            return@TextButton
        }
        runCatching { ThemeRepository.save(workingState.value) }
            .onSuccess {
                Toast.makeText(ctx, "Theme saved", Toast.LENGTH_SHORT).show()
                // onBack runs only after a successful save; if save throws, the editor stays open
                // and shows the exception's message instead.
                onBack()
            }
            .onFailure { errorMessageState.value = "Save failed: ${it.message}" }
    }) { Text("Save") }
}
