/*
 * Wraps serialized scheduled messages; a missing "scheduled" key decodes as empty.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ListScheduledResponse(
    val scheduled: List<ScheduledMessageDTO> = emptyList<ScheduledMessageDTO>()
)
