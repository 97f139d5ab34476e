/*
 * Serializable body holding a list of channel device wrap entries.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class PutChannelKeyWrapsRequest(
    val wraps: List<ChannelDeviceWrapDTO>,
)
