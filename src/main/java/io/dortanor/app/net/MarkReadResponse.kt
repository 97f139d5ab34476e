package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing marked_read decodes as 0.
 */
@Serializable
data class MarkReadResponse(
    @SerialName("marked_read") val markedRead: Long = 0,
)
