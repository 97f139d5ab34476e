/*
 * After 1.5 s, resets to a fresh State and stops the service, but only if the call is still ENDED.
 */
package io.dortanor.app.call

import kotlinx.coroutines.delay

internal suspend fun CallRepository.teardownAfterDelay() {
    delay(1500)
    if (_state.value.status == CallRepository.Status.ENDED) {
        _state.value = CallRepository.State()
        stopCallService()
    }
}
