/*
 * Deserializes a body holding a single acked field as a Long.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class AckResponse(
    val acked: Long,
)
