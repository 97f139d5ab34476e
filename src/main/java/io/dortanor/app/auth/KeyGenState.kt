package io.dortanor.app.auth

import io.dortanor.app.crypto.DeviceKey

/**
 * statuses is index-aligned with steps; the default holds one Pending entry per default step.
 */
data class KeyGenState(
    val steps: List<Step> = Steps,
    val statuses: List<Status> = List(Steps.size) { Status.Pending },
    val rollingHex: String = "",
    val attestation: DeviceKey.Attestation? = null,
    val publicIdentityBase64: String = "",
    val complete: Boolean = false,
) {
    enum class Status { Pending, Running, Done, Failed }
}
