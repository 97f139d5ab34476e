/*
 * Shows the key-generation screen while registration runs, reading the phase from a shared State
 * and rerunning the navigation effect whenever that phase changes, so the route can move on to
 * later screens.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.auth.AuthViewModel
import io.dortanor.app.auth.KeyGenScreen
import io.dortanor.app.auth.RegistrationPhase

class KeyGenRouteContent(
    private val nav: NavHostController,
    private val vm: AuthViewModel,
    private val phaseState: State<RegistrationPhase>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val phase = phaseState.value
        // Keyed on the phase, so the effect restarts on each phase change and reads the current
        // value through phaseState.
        LaunchedEffect(phase) {
            registrationNavEffect(nav, vm, phaseState)
        }
        // Registering and LoggingIn count as busy, and every other phase leaves the screen idle.
        val busy = phaseState.value is RegistrationPhase.Registering ||
            phaseState.value is RegistrationPhase.LoggingIn
        // Retry calls resetRegistration before popping back to the form.
        KeyGenScreen(
            phase = phase,
            registering = busy,
            onRetry = { vm.resetRegistration(); nav.popBackStack() },
        )
    }
}
