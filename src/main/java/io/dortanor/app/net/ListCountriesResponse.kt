/*
 * Kotlinx-serializable wrapper that decodes a JSON "countries" array into CountryDTO items.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ListCountriesResponse(
    val countries: List<CountryDTO>
)
