/*
 * Composes the device-linking screen with two exits: back returns to the previous destination,
 * while a completed link moves on to conversations.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.auth.LinkDeviceScreen

/**
 * "Link a device" flow. Once linked, goes on to the conversations route
 * through [navigateReplacing].
 */
class LinkDeviceRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // The lambda is remembered per controller, and navigateReplacing runs only when the screen
        // calls onLinked, never during composition.
        val onLinked: () -> Unit = remember(nav) {
            { navigateReplacing(nav, "conversations") }
        }
        LinkDeviceScreen(onBack = onBack, onLinked = onLinked)
    }
}
