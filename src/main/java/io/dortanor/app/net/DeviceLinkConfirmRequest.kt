/*
 * Request body a device sends to confirm a link token, serialized with snake_case JSON names for
 * its multi-word fields.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * pushToken and attestationOk may be omitted; kotlinx.serialization leaves default values out of
 * the JSON unless encodeDefaults is enabled.
 */
@Serializable
data class DeviceLinkConfirmRequest(
    val token: String,
    val platform: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("public_identity") val publicIdentity: String,
    @SerialName("public_encryption_key") val publicEncryptionKey: String,
    @SerialName("push_token") val pushToken: String? = null,
    @SerialName("attestation_ok") val attestationOk: Boolean = false,
)
