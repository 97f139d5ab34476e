/*
 * Serializable body naming a user to block under the JSON key user_id, with an optional reason
 * that defaults to null.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlockRequest(
    @SerialName("user_id") val userId: String,
    val reason: String? = null,
)
