package io.dortanor.app.chat

import kotlinx.serialization.Serializable

/**
 * Wire payload for a location-share message: coordinates with an optional
 * accuracy radius and label.
 */
@Serializable
data class LocationPayload(
    val v: Int = 1,
    val lat: Double,
    val lng: Double,
    val accuracyMeters: Float? = null,
    val label: String? = null,
)
