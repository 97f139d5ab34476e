/*
 * STAND-IN (backend replacement, see StubBackend.kt): the push endpoints and their realtime events.
 * The device's push token is stored by PUT v1/devices/push-token (StubAuth.kt); this reads it back.
 */
package io.dortanor.stubs

import io.dortanor.app.net.PushTokenRequest

internal fun StubBackend.installPush() {
    authed("GET", "/v1/devices/push-token") { _, s ->
        val token = s.deviceId?.let { StubState.devices[it]?.pushToken } ?: return@authed error(404, "no push token")
        ok(PushTokenRequest(token, "android"))
    }
}
