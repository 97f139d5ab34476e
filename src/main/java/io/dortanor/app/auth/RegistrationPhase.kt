package io.dortanor.app.auth

import io.dortanor.app.net.RegisterResponse

/**
 * Where the registration flow stands: preflight, key generation, the register call, the optional
 * first TOTP code, the automatic login, and the end states.
 */
sealed class RegistrationPhase {
    data object Idle : RegistrationPhase()
    data object CheckingConnection : RegistrationPhase()
    data class GeneratingKey(val state: KeyGenState) : RegistrationPhase()
    data class Registering(val state: KeyGenState) : RegistrationPhase()
    data class AwaitingTotp(val response: RegisterResponse) : RegistrationPhase()
    data class LoggingIn(val response: RegisterResponse) : RegistrationPhase()
    data class Complete(val userId: String, val deviceId: String) : RegistrationPhase()
    data class Failed(val message: String) : RegistrationPhase()
}
