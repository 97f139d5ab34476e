/*
 * Shows the shared web help screen with the privacy policy title and the privacy page from
 * ContentCache. Back pops the entry.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.help.ContentCache
import io.dortanor.app.profile.WebHelpScreen

internal class PrivacyHelpRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only the title string resource and the ContentCache.Page value decide which document
        // appears. The security and terms routes change just these two.
        WebHelpScreen(
            title = R.string.privacy_policy_title,
            page = ContentCache.Page.Privacy,
            onBack = { nav.popBackStack() },
        )
    }
}
