/*
 * Shows privacy settings, popping the back stack on back and pushing the profile/twofactor route
 * when the TOTP option is clicked.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.profile.PrivacySettingsScreen

internal class PrivacySettingsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PrivacySettingsScreen(
            onBack = remember(nav) { { nav.popBackStack() } },
            onTotpClick = remember(nav) { { nav.navigate("profile/twofactor") } },
        )
    }
}
