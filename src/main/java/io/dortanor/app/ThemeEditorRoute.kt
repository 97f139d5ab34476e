/*
 * Composes the theme editor for one theme id read from the back-stack entry's arguments, with back
 * popping the stack.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.ui.theme.custom.editor.ThemeEditorScreen

class ThemeEditorRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Falls back to "new" when the entry has no arguments or no "themeId" string, and the id
        // is read again on each recomposition.
        val themeId = entry.arguments?.getString("themeId")
            ?: "new"
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        ThemeEditorScreen(themeId = themeId, onBack = onBack)
    }
}
