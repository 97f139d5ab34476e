/*
 * Serializable body carrying a push token, with an optional platform defaulting to null.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(
    val token: String,
    val platform: String? = null,
)
