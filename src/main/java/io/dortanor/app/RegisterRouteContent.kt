/*
 * Shows the registration form: submitting hands the form to the view model and then navigates to
 * the keygen route, where the registration phase drives further navigation.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.auth.AuthViewModel
import io.dortanor.app.auth.RegisterScreen

class RegisterRouteContent(
    private val nav: NavHostController,
    private val vm: AuthViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back only pops the back stack and resets no registration state; submit starts
        // registration before navigating.
        RegisterScreen(
            onBack = { nav.popBackStack() },
            onSubmit = { form ->
                vm.startRegistration(form)
                nav.navigate("keygen")
            },
        )
    }
}
