/*
 * Holds the device details sent with a login as JSON, renaming multi-word fields to snake_case
 * keys.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three fields are required; the rest default to null or false.
 */
@Serializable
data class LoginDevice(
    val platform: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("public_identity") val publicIdentity: String,
    @SerialName("public_encryption_key") val publicEncryptionKey: String? = null,
    @SerialName("push_token") val pushToken: String? = null,
    @SerialName("attestation_ok") val attestationOk: Boolean = false,
)
