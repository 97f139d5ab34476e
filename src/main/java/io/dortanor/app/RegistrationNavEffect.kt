/*
 * Maps the current registration phase to a navigation step: AwaitingTotp goes to the totp route,
 * Complete resets registration and goes to conversations, and every other phase is ignored.
 */
package io.dortanor.app

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import io.dortanor.app.auth.AuthViewModel
import io.dortanor.app.auth.RegistrationPhase

fun registrationNavEffect(nav: NavHostController, vm: AuthViewModel, phaseState: State<RegistrationPhase>) {
    when (val phase = phaseState.value) {
        is RegistrationPhase.AwaitingTotp -> nav.navigateReplacing("totp")
        is RegistrationPhase.Complete -> {
            // The reset runs before navigating, the same order as in registrationCompleteEffect.
            vm.resetRegistration()
            nav.navigateReplacing("conversations")
        }
        else -> {}
    }
}
