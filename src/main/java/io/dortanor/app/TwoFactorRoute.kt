/*
 * Composes the two-factor settings screen for its route and passes a back callback that pops the
 * controller's back stack.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.profile.TwoFactorScreen

class TwoFactorRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember keeps this callback stable across recompositions for a given controller.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        TwoFactorScreen(onBack = onBack)
    }
}
