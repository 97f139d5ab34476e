/*
 * Composes the appearance settings screen and turns its three actions into navigation. Back pops
 * the stack, while theme editing and the gallery push routes under profile/appearance.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.profile.AppearanceScreen

class AppearanceRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // The chosen id is placed into the route path as it is, so id "dark" becomes
        // "profile/appearance/editor/dark".
        val onEditTheme: (String) -> Unit = remember(nav) {
            { themeId: String -> nav.navigate("profile/appearance/editor/$themeId") }
        }
        val onGallery: () -> Unit = remember(nav) {
            { nav.navigate("profile/appearance/gallery") }
        }
        AppearanceScreen(onBack = onBack, onOpenThemeEditor = onEditTheme, onOpenThemeGallery = onGallery)
    }
}
