/*
 * Serializes a user ID under user_id plus a role defaulting to null.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddChannelAuthorRequest(
    @SerialName("user_id")
    val userId: String,
    val role: String? = null,
)
