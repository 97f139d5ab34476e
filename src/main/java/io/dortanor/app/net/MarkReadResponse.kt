package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarkReadResponse(
    @SerialName("marked_read") val markedRead: Long = 0,
)
