package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One device row as listed by the server. `lastSeenAt`/`createdAt` are
 * kept as the raw timestamp strings the server sends.
 */
@Serializable
data class DeviceListEntry(
    val id: String,
    val platform: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("public_identity") val publicIdentity: String,
    @SerialName("attestation_ok") val attestationOk: Boolean = false,
    @SerialName("last_seen_at") val lastSeenAt: String,
    @SerialName("created_at") val createdAt: String,
)
