/*
 * Shows the contact screen as a navigation destination whose only action is back, which pops the
 * current entry off the controller's stack.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.profile.ContactScreen

internal class ContactRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ContactScreen(onBack = { nav.popBackStack() })
    }
}
