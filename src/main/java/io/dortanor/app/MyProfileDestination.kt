/*
 * Shows the user's own profile, pushing the edit route on edit and, on sign out, asking the auth
 * view model to log out with a callback that goes to login through navigateReplacing.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.auth.AuthViewModel
import io.dortanor.app.profile.MyProfileScreen

internal class MyProfileDestination(
    private val nav: NavHostController,
    private val vm: AuthViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MyProfileScreen(
            onEdit = remember(nav) { { nav.navigate("profile/edit") } },
            onSignOut = remember(vm, nav) { { logout(vm, nav) } },
        )
    }

    private fun logout(vm: AuthViewModel, nav: NavHostController) {
        vm.logout { navigateReplacing(nav, "login") }
    }
}
