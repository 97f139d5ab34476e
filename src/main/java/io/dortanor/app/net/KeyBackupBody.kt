package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Both base64 keys are required; a missing kdf_params decodes as null.
 */
@Serializable
data class KeyBackupBody(
    @SerialName("ciphertext_b64") val ciphertextB64: String,
    @SerialName("kdf_salt_b64") val kdfSaltB64: String,
    @SerialName("kdf_params") val kdfParams: JsonObject? = null,
)
