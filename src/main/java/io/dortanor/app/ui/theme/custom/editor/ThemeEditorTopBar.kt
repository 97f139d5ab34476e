/*
 * Lays out the theme editor's top app bar and passes each caller-owned value only to the slot that
 * uses it. The title gets just the existing theme, and navigation gets just the back callback. The
 * actions get the working theme, context, role and the mutable publishing, error, snapshot and
 * delete-confirmation flags. This bar keeps no state of its own.
 */
package io.dortanor.app.ui.theme.custom.editor

import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.dortanor.app.ui.theme.custom.CustomTheme

/** Screen-private top bar for [ThemeEditorScreen]. Composes the
 *  title / navigation / actions sub-composables. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun ThemeEditorTopBar(
    existing: CustomTheme?,
    onBack: () -> Unit,
    workingState: MutableState<CustomTheme>,
    ctx: android.content.Context,
    roleState: State<String>,
    publishingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    snapshotRequestedState: MutableState<Boolean>,
    showDeleteConfirmState: MutableState<Boolean>,
) {
    // Material3 marks TopAppBar as experimental, so the opt-in annotation above is needed to
    // compile this call.
    TopAppBar(
        title = { ThemeEditorTopBarTitle(existing) },
        navigationIcon = { ThemeEditorTopBarNavigation(onBack) },
        actions = {
            ThemeEditorTopBarActions(
                workingState = workingState,
                ctx = ctx,
                existing = existing,
                onBack = onBack,
                roleState = roleState,
                publishingState = publishingState,
                errorMessageState = errorMessageState,
                snapshotRequestedState = snapshotRequestedState,
                showDeleteConfirmState = showDeleteConfirmState,
            )
        },
    )
}
