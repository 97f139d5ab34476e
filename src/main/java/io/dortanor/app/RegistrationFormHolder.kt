package io.dortanor.app

import io.dortanor.app.auth.AuthViewModel

/**
 * Holds the most recent registration form.
 *
 * In-memory only; it does not survive process death.
 */
object RegistrationFormHolder {
    /**
     * Volatile makes each write visible to reads on any thread.
     */
    @Volatile var last: AuthViewModel.RegisterForm? = null
}
