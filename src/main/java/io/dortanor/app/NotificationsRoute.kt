/*
 * Places the notification settings screen in the navigation graph and hands it a back callback
 * that pops the controller's current entry.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.profile.NotificationsScreen

class NotificationsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The lambda is kept across recompositions as long as nav stays the same instance.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        NotificationsScreen(onBack = onBack)
    }
}
