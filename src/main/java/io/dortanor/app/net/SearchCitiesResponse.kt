/*
 * Serializable wrapper holding one list of CityDTO entries.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

/**
 * Without SerialName, the JSON key is the property name cities.
 */
@Serializable
data class SearchCitiesResponse(
    val cities: List<CityDTO>,
)
