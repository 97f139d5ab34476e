/*
 * Serializable request body naming a user under the key user_id, with a role that may be null.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddMemberRequest(
    @SerialName("user_id") val userId: String,
    val role: String? = null
)
