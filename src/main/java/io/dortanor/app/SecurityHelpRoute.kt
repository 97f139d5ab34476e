/*
 * Shows the shared web help screen with the security policy title and the security page from
 * ContentCache. Back pops the entry.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.help.ContentCache
import io.dortanor.app.profile.WebHelpScreen

internal class SecurityHelpRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The title resource and the Page value are the only inputs that pick the document.
        // Navigation from here is limited to popping back.
        WebHelpScreen(
            title = R.string.security_policy_title,
            page = ContentCache.Page.Security,
            onBack = { nav.popBackStack() },
        )
    }
}
