package io.dortanor.app.net

import kotlinx.serialization.Serializable

/**
 * One ICE / TURN server entry. `username` and `credential` are optional
 * and default to null when absent from the JSON.
 */
@Serializable
data class IceServerEntry(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
