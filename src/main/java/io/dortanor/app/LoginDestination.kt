/*
 * Shows the login screen with a view model passed in from outside and maps its links to
 * navigation: register, recover and link device push routes, while a completed login goes through
 * navigateReplacing to conversations.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.auth.AuthViewModel
import io.dortanor.app.auth.LoginScreen

internal class LoginDestination(
    private val nav: NavHostController,
    private val vm: AuthViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LoginScreen(
            onGoToRegister = remember(nav) { { nav.navigate("register") } },
            onGoToRecover = remember(nav) { { nav.navigate("recover") } },
            onLoggedIn = remember(nav) { { navigateReplacing(nav, "conversations") } },
            onLinkDevice = remember(nav) { { nav.navigate("link_device") } },
            viewModel = vm,
        )
    }
}
