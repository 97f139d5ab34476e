package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** List of ICE servers together with the time they expire at. */
@Serializable
data class IceServersResponse(
    @SerialName("ice_servers") val iceServers: List<IceServerEntry>,
    @SerialName("expires_at") val expiresAt: Long,
)
