/*
 * Shows the shared web help screen with the terms title and the terms page from ContentCache. Back
 * pops the entry.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.help.ContentCache
import io.dortanor.app.profile.WebHelpScreen

internal class TermsHelpRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The string resource id sets the heading and ContentCache.Page.Terms picks the content.
        // The only way out is popping back.
        WebHelpScreen(
            title = R.string.terms_title,
            page = ContentCache.Page.Terms,
            onBack = { nav.popBackStack() },
        )
    }
}
