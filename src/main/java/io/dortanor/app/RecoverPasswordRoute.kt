/*
 * Shows the password recovery screen. From there the user either goes on to login or pops back to
 * the previous entry.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.auth.RecoverPasswordScreen

internal class RecoverPasswordRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Login goes through navigateReplacing with the "login" route, not a plain navigate call.
        RecoverPasswordScreen(
            onOpenLogin = { navigateReplacing(nav, "login") },
            onBack = { nav.popBackStack() },
        )
    }
}
