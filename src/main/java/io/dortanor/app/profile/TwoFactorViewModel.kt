package io.dortanor.app.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.TotpDisableRequest
import io.dortanor.app.net.TotpEnrollResponse
import io.dortanor.app.net.TotpVerifyRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the totp flow:
 *
 *   Off       → beginEnroll():    Loading → Enrolling
 *   Enrolling → verify(code):     On
 *   On        → disable(code):    Off
 *
 * The server is the source of truth; [refresh] reads the current state from it.
 */
class TwoFactorViewModel(app: Application) : AndroidViewModel(app) {

    private val api = NetworkModule.api

    sealed interface State {
        data object Loading : State
        data class Off(val error: String? = null) : State
        /** Enrollment started on the server but not yet verified. */
        data class Enrolling(
            val enroll: TotpEnrollResponse,
            val verifying: Boolean = false,
            val error: String? = null,
        ) : State
        data class On(val busy: Boolean = false, val error: String? = null) : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        // State stays Loading until this first read finishes.
        refresh()
    }

    /** Re-reads totp state from the server and flips State accordingly. */
    fun refresh() {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                val status = api.totpStatus()
                _state.value = if (status.enrolled) State.On() else State.Off()
            } catch (t: Throwable) {
                // A failed read lands in Off with the message, whatever the server holds.
                _state.value = State.Off(t.message ?: "load failed")
            }
        }
    }

    fun beginEnroll() {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                val enroll = api.totpEnroll()
                _state.value = State.Enrolling(enroll)
            } catch (t: Throwable) {
                // Surface the error.
                _state.value = State.Off(t.message ?: "enroll failed")
            }
        }
    }

    fun verify(code: String) {
        // Only acts while Enrolling; calls in any other state are dropped.
        val enrolling = _state.value as? State.Enrolling ?: return
        _state.value = enrolling.copy(verifying = true, error = null)
        viewModelScope.launch {
            try {
                // Surrounding whitespace is stripped before sending, so " 123456 " is sent as
                // "123456".
                api.totpVerify(TotpVerifyRequest(code = code.trim()))
                _state.value = State.On()
            } catch (t: Throwable) {
                // Rebuilds from the snapshot taken before the call, so the same enroll data stays
                // on screen and the code can be retried.
                _state.value = enrolling.copy(verifying = false, error = t.message ?: "verify failed")
            }
        }
    }

    fun disable(code: String) {
        // Only acts while On; on failure this snapshot is restored with busy cleared.
        val on = _state.value as? State.On ?: return
        _state.value = on.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                api.totpDisable(TotpDisableRequest(code = code.trim()))
                _state.value = State.Off()
            } catch (t: Throwable) {
                _state.value = on.copy(busy = false, error = t.message ?: "disable failed")
            }
        }
    }

    fun cancelEnrollment() {
        // An unverified enrollment is abandoned server-side with an empty
        // disable request; failures are ignored and the state is re-read.
        val current = _state.value
        _state.value = State.Loading
        viewModelScope.launch {
            // current was read before Loading replaced it, so only an Enrolling state sends the
            // disable; other states are just re-read.
            if (current is State.Enrolling) {
                runCatching { api.totpDisable(TotpDisableRequest()) }
            }
            refresh()
        }
    }
}
