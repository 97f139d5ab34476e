/*
 * Serializable response holding only the integer count reported as inserted.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class PutDeviceLinkExtraWrapsResponse(
    val inserted: Int,
)
