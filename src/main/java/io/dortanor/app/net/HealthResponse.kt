package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A body without status decodes with a null status.
 */
@Serializable
data class HealthResponse(
    val status: String? = null,
)
