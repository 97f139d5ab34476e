/*
 * Serializable request body that carries one verification code as a string, for
 * kotlinx.serialization to encode and decode.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class TotpVerifyRequest(val code: String)
