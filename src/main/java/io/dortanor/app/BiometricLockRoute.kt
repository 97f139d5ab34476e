/*
 * Composes the biometric lock settings screen for its destination, and the screen's single
 * callback, back, pops the controller's back stack.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.profile.BiometricLockScreen

class BiometricLockRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on nav, so a new lambda is built only when the controller instance changes.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        BiometricLockScreen(onBack = onBack)
    }
}
