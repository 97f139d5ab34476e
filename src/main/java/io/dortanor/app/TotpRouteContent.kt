/*
 * Shows the TOTP setup screen while registration is awaiting or verifying a code. The phase comes
 * from a shared State, and the response shown is taken from either AwaitingTotp or LoggingIn.
 * Verifying a code passes the email and password of the last stored form, together with that code,
 * to completeRegistration. A LaunchedEffect keyed on the phase then runs
 * registrationCompleteEffect, which leaves the route once the phase is Complete.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.auth.AuthViewModel
import io.dortanor.app.auth.RegistrationPhase
import io.dortanor.app.auth.TotpSetupScreen

class TotpRouteContent(
    private val vm: AuthViewModel,
    private val phaseState: State<RegistrationPhase>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val awaitingTotp = phaseState.value as? RegistrationPhase.AwaitingTotp
        val isLoggingIn = phaseState.value is RegistrationPhase.LoggingIn
        // Both phases carry a response, so the screen keeps showing it during LoggingIn, with
        // isBusy set to true.
        val response = when (val phase = phaseState.value) {
            is RegistrationPhase.AwaitingTotp -> phase.response
            is RegistrationPhase.LoggingIn -> phase.response
            else -> null
        }
        // In any other phase nothing is rendered, though the effect below still runs.
        if (response != null && (awaitingTotp != null || isLoggingIn)) {
            TotpSetupScreen(
                response = response,
                onVerify = { code ->
                    val form = RegistrationFormHolder.last
                    if (form != null) {
                        // If no form is stored, the entered code is not sent.
                        vm.completeRegistration(form.email, form.password, code)
                    }
                },
                isBusy = isLoggingIn,
            )
        }
        val phaseFrame = phaseState.value
        // Restarts on every phase change, so a switch to Complete triggers the reset and
        // navigation.
        LaunchedEffect(phaseFrame) {
            registrationCompleteEffect(vm, nav, phaseState)
        }
    }
}
