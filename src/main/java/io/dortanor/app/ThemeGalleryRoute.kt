/*
 * Shows the theme gallery as a destination whose back callback pops the stack, in the same way as
 * the editor and appearance routes.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.ui.theme.custom.editor.ThemeGalleryScreen

class ThemeGalleryRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The same lambda instance is reused until nav changes.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        ThemeGalleryScreen(onBack = onBack)
    }
}
