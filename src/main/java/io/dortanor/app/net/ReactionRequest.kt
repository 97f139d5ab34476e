/*
 * Serializable request body whose only field is the emoji string.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ReactionRequest(val emoji: String)
