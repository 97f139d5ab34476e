/*
 * Serializable lookup request in which email, phone and username are each optional and default to
 * null.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class UserLookupRequest(
    val email: String? = null,
    val phone: String? = null,
    val username: String? = null,
)
