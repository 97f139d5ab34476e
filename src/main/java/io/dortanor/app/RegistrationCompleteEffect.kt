/*
 * When the shared registration phase is Complete, resets the view model's registration and
 * navigates to the conversations route through navigateReplacing, and any other phase does
 * nothing.
 */
package io.dortanor.app

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import io.dortanor.app.auth.AuthViewModel
import io.dortanor.app.auth.RegistrationPhase

fun registrationCompleteEffect(vm: AuthViewModel, nav: NavHostController, phaseState: State<RegistrationPhase>) {
    if (phaseState.value is RegistrationPhase.Complete) {
        vm.resetRegistration()
        nav.navigateReplacing("conversations")
    }
}
