package io.dortanor.app.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.dortanor.app.R
import io.dortanor.app.RegistrationFormHolder
import io.dortanor.app.crypto.KeyBackupManager
import io.dortanor.app.crypto.KeyBackupPrompt
import io.dortanor.app.crypto.NoBackupWarning
import io.dortanor.app.crypto.RestoredIdentityKeys
import io.dortanor.app.storage.SessionStore
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives login + registration UI state: one phase-based state flow,
 * one background keygen pass.
 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {

    // The backend's address as named in the error texts.
    private val serverAuthority = java.net.URI(io.dortanor.app.BuildConfig.DORTANOR_BASE_URL).authority
    private val serverHost = java.net.URI(io.dortanor.app.BuildConfig.DORTANOR_BASE_URL).host

    private val repo = AuthRepository.get(app)

    private val _phase = MutableStateFlow<RegistrationPhase>(RegistrationPhase.Idle)
    val phase: StateFlow<RegistrationPhase> = _phase.asStateFlow()

    /** Latest friendly login error. Null when no error. */
    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError.asStateFlow()

    /** True once the server has asked for a TOTP code during login. */
    private val _totpRequired = MutableStateFlow(false)
    val totpRequired: StateFlow<Boolean> = _totpRequired.asStateFlow()

    val sessionFlow: StateFlow<SessionStore.Session?> = repo.sessionFlow

    data class RegisterForm(
        val email: String,
        val displayName: String,
        val password: String,
        val duressPin: String?,
        val recoveryPassphrase: String?,
        /** Passed to the server on register; if the server reports TOTP as
         *  enabled, the flow waits in AwaitingTotp for the first code. */
        val enableTotp: Boolean,
    )

    fun startRegistration(form: RegisterForm) {
        // Stash for [completeRegistration] so it can include the recovery passphrase.
        RegistrationFormHolder.last = form
        viewModelScope.launch {
            _phase.value = RegistrationPhase.CheckingConnection
            val reachError = checkServerReachable()
            if (reachError != null) {
                _phase.value = RegistrationPhase.Failed(reachError)
                return@launch
            }

            // 1. Keygen — progress updates are mirrored into the phase.
            var state: KeyGenState = KeyGenState()
            _phase.value = RegistrationPhase.GeneratingKey(state)
            // The callback also writes the local state, so Registering carries the last progress
            // the runner reported, not the empty starting state.
            val runner = KeyGenRunner { updated ->
                state = updated
                _phase.value = RegistrationPhase.GeneratingKey(updated)
            }
            try {
                runner.run()

                // 2. Register, passing the form's enableTotp flag through.
                _phase.value = RegistrationPhase.Registering(state)
                val register = repo.register(
                    email = form.email.trim(),
                    displayName = form.displayName.trim(),
                    password = form.password,
                    duressPin = form.duressPin?.takeIf { it.isNotBlank() },
                    recoveryPassphrase = form.recoveryPassphrase?.takeIf { it.isNotBlank() },
                    enableTotp = form.enableTotp,
                )
                // Both flags must agree. If the form asked for TOTP but the server reports it off,
                // the flow falls through to a plain login without a code.
                if (form.enableTotp && register.totpEnabled) {
                    // TOTP was enabled — wait for the user to confirm the
                    // first code before logging in.
                    _phase.value = RegistrationPhase.AwaitingTotp(register)
                    return@launch
                }

                // 3. Log in automatically (no TOTP path).
                _phase.value = RegistrationPhase.LoggingIn(register)
                val login = repo.login(form.email.trim(), form.password, null)

                // 4. Auto-backup with the recovery passphrase if supplied.
                form.recoveryPassphrase?.takeIf { it.isNotBlank() }?.let {
                    // The backup runs only after login succeeds. If it throws, the phase becomes
                    // Failed even though the account was already created and logged in.
                    KeyBackupManager.backup(getApplication(), it)
                }

                // A null deviceId is passed on as an empty string.
                _phase.value = RegistrationPhase.Complete(login.userId, login.deviceId ?: "")
            } catch (t: Throwable) {
                _phase.value = RegistrationPhase.Failed(friendlyRegisterError(t))
            }
        }
    }

    fun completeRegistration(email: String, password: String, firstTotp: String) {
        // This does nothing unless the phase is AwaitingTotp. Once it moves to LoggingIn, a second
        // tap is ignored.
        val current = _phase.value as? RegistrationPhase.AwaitingTotp ?: return
        viewModelScope.launch {
            _phase.value = RegistrationPhase.LoggingIn(current.response)
            try {
                val login = repo.login(
                    email.trim(),
                    password,
                    firstTotp.trim(),
                )
                // If a recovery passphrase was typed, back up the keys now
                // that the login has succeeded.
                val form = RegistrationFormHolder.last
                form?.recoveryPassphrase?.takeIf { it.isNotBlank() }?.let {
                    KeyBackupManager.backup(getApplication(), it)
                }
                _phase.value = RegistrationPhase.Complete(login.userId, login.deviceId ?: "")
            } catch (t: Throwable) {
                _phase.value = RegistrationPhase.Failed(friendlyRegisterError(t))
            }
        }
    }

    /**
     * Quick preflight against the home server. Returns a human-friendly
     * explanation when the app can't reach the server — no connectivity,
     * DNS failure, TLS handshake rejection, timeout, etc. Returns `null`
     * when the server is reachable. Any HTTP response counts as reachable.
     */
    private suspend fun checkServerReachable(): String? {
        val application = getApplication<Application>()
        return try {
            // The preflight gets 6000 ms (6 s). The catch order matters: UnknownHostException,
            // ConnectException and SSLException are all IOExceptions, so they must come before the
            // IOException clause or their specific messages are never shown.
            withTimeout(6000) { repo.health() }
            null
        } catch (_: TimeoutCancellationException) {
            "Couldn't reach $serverHost — the request timed out. " +
                "Check your internet connection."
        } catch (t: retrofit2.HttpException) {
            // Any HTTP response means the connection and TLS handshake
            // succeeded, so we can proceed with the real register call.
            null
        } catch (t: UnknownHostException) {
            "Can't find $serverHost. Is your phone's network on? " +
                "(DNS lookup failed.)"
        } catch (t: ConnectException) {
            "Couldn't connect to $serverAuthority. " +
                "The server may be down or your network is blocking it."
        } catch (t: SSLException) {
            "Secure connection to $serverHost failed (TLS error: " +
                "${t.message ?: "ssl"})."
        } catch (t: IOException) {
            "Network error reaching $serverHost: " +
                (t.message ?: t::class.simpleName)
        } catch (t: Throwable) {
            t.message ?: application.getString(R.string.login_failed_fallback)
        }
    }

    /**
     * Turn Retrofit's opaque HttpException / IOException chain into something
     * the human reading the error footer can act on. Keep it short — the
     * footer box wraps long lines.
     */
    private fun friendlyRegisterError(t: Throwable): String {
        if (t is retrofit2.HttpException) {
            val code = t.code()
            // Try to pull the body out for server-side messages.
            val body = runCatching { t.response()?.errorBody()?.string().orEmpty() }
                .getOrDefault("")
            // Server returns JSON like {"error":"..."} — strip the wrapper if present.
            val detail = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"")
                .find(body)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }
            // Status 429 ignores any body detail. For example, a 503 with {"error":"down"} reads
            // "Server error 503: down".
            return when (code) {
                429 -> "Too many recent sign-ups from this network. Try again in an hour."
                404 -> "Registration endpoint not reachable (404)${detail?.let { ": $it" } ?: ""}"
                in 500..599 -> "Server error $code${detail?.let { ": $it" } ?: ""}"
                else -> "HTTP $code${detail?.let { ": $it" } ?: ""}"
            }
        }
        return when (t) {
            is UnknownHostException -> "Couldn't reach $serverHost — check your network."
            is ConnectException -> "Connection refused by $serverAuthority."
            is SSLException -> "TLS handshake failed: ${t.message ?: "ssl error"}"
            else -> t.message ?: t::class.simpleName.orEmpty()
        }
    }

    fun resetRegistration() {
        _phase.value = RegistrationPhase.Idle
        RegistrationFormHolder.last = null
    }

    fun doLogin(email: String, password: String, totp: String, onSuccess: () -> Unit) {
        _loginError.value = null
        viewModelScope.launch {
            // A blank or all-space TOTP is sent as null, so a login without a code is attempted.
            runCatching { repo.login(email.trim(), password, totp.trim().takeIf { it.isNotBlank() }) }
                .onSuccess {
                _totpRequired.value = false
                // Offer a restore when a server backup exists and no keys
                // are cached locally; warn when there is no server copy.
                val hasServerBackup = KeyBackupManager.hasServerBackup()
                // When local keys are cached and a server backup exists, neither branch runs and
                // no prompt is shown.
                when {
                    !RestoredIdentityKeys.isSet(getApplication()) && hasServerBackup ->
                        KeyBackupPrompt.show()
                    !hasServerBackup ->
                        NoBackupWarning.showIfNeeded()
                    // else: server copy exists AND local keys already cached
                    // → skip the prompt entirely.
                }
                // onSuccess runs after the prompt or warning is triggered, on every successful
                // login.
                onSuccess()
            }
                .onFailure { t ->
                    when (t) {
                        is AuthRepository.TotpRequiredException -> {
                            // A TOTP challenge is not shown as an error. The error is cleared so
                            // the UI only reveals the code field.
                            _totpRequired.value = true
                            _loginError.value = null
                        }
                        else -> _loginError.value = friendlyLoginError(t)
                    }
                }
        }
    }

    fun resetLoginState() {
        _loginError.value = null
        _totpRequired.value = false
    }

    fun hasSession(): Boolean = repo.currentSession() != null

    /**
     * Build a short error for a failed login. The footer box wraps text but
     * we still want the login card to read cleanly, so keep it to one line
     * and don't dump Retrofit's body into the UI.
     */
    private fun friendlyLoginError(t: Throwable): String {
        val app = getApplication<Application>()
        // The code is null for non-HTTP failures, so only the later branches can match those.
        val code = (t as? retrofit2.HttpException)?.code()
        return when {
            code == 401 -> app.getString(R.string.login_failed_generic)
            code == 429 -> app.getString(R.string.login_failed_rate)
            t is UnknownHostException || t is ConnectException || t is SSLException ->
                app.getString(R.string.login_failed_network)
            else -> t.message ?: app.getString(R.string.login_failed_fallback)
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // The phase is reset to Idle only after repo.logout returns, and onDone runs after
            // that.
            repo.logout(); _phase.value = RegistrationPhase.Idle; onDone()
        }
    }
}
