/*
 * Composes the about screen for a navigation destination and wires its only action, back, to the
 * navigation controller.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.profile.AboutScreen

class AboutRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember(nav) gives the screen the same lambda on every recomposition until the
        // controller changes, and popBackStack's Boolean result is dropped.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        AboutScreen(onBack = onBack)
    }
}
