/*
 * Request body for posting a channel message, with snake_case names on the wire.
 */
package io.dortanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only contentType is optional; it defaults to null.
 */
@Serializable
data class PostChannelMessageRequest(
    val body: String,
    @SerialName("author_sig") val authorSig: String,
    @SerialName("content_type") val contentType: String? = null,
)
