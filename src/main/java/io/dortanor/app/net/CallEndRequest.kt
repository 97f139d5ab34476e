package io.dortanor.app.net

import kotlinx.serialization.Serializable

/**
 * Request body for ending a call. Both fields are optional and are left out
 * of the encoded form while they hold their defaults.
 */
@Serializable
data class CallEndRequest(
    val decline: Boolean = false,
    val reason: String = "",
)
