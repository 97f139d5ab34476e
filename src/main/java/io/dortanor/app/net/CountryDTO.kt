/*
 * Country record (code, name, dial code) for JSON via kotlinx.serialization.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON without "dial_code" still decodes, using the default.
 */
@Serializable
public data class CountryDTO(
    val code: String,
    val name: String,
    @SerialName("dial_code") val dialCode: String = "",
)
