/*
 * Describes the state of a five-step device key setup flow shown to the user, along with helpers
 * that format device and byte data for display. Each step pairs by index with a status, and the
 * remaining fields hold generated key material and results as they become available.
 */
package io.dortanor.app.auth

import android.os.Build
import io.dortanor.app.crypto.DeviceKey

/**
 * The default statuses list is sized from Steps, not from the steps argument, so the two lists
 * align by index only when steps keeps its default or statuses is passed with the same length.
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

/**
 * Order matters because statuses are matched by position, so the default state starts with five
 * Pending entries.
 */
val Steps = listOf(
    Step(
        title = "Generating signing key",
        explanation = "Creating a unique P-256 elliptic-curve keypair sourced from your device's hardware entropy. No two devices produce the same key.",
    ),
    Step(
        title = "Sealing private key in hardware",
        explanation = "Binding the private half to the Android Keystore so it cannot be exported — not by the app, not by Dortanor, not by malware. Signing requires the key to be used in place.",
    ),
    Step(
        title = "Deriving public identity",
        explanation = "Extracting your public fingerprint (the half that's safe to share). The server will use it to recognize this device on every subsequent login.",
    ),
    Step(
        title = "Verifying hardware attestation",
        explanation = "Confirming that the private key lives inside a hardware-isolated boundary (StrongBox if available, otherwise TEE).",
    ),
    Step(
        title = "Ready",
        explanation = "Your device has a verified, hardware-backed identity. We can now create your account.",
    ),
)

/** Human-readable label built from the device's manufacturer, model and Android version. */
fun deviceHeuristicLabel(): String = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"

/**
 * Masking with 0xFF maps signed bytes to 0..255, so the bytes [1, -1] become "01 ff" rather than a
 * negative value.
 */
fun ByteArray.toHex(): String = joinToString(" ") { "%02x".format(it.toInt() and 0xFF) }
