/*
 * Holds one city decoded by kotlinx.serialization from snake_case JSON keys; a missing admin1 or
 * population decodes as an empty string or zero.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CityDTO(
    val id: Long,
    @SerialName("country_code") val countryCode: String,
    val name: String,
    @SerialName("ascii_name") val asciiName: String,
    val admin1: String = "",
    val population: Int = 0,
)
