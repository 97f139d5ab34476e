package io.dortanor.app.chat

import io.dortanor.app.net.ScheduledMessageDTO
import kotlin.comparisons.compareValues

/**
 * Orders scheduled messages ascending by their `scheduledFor` value.
 */
class ScheduledMessageComparator : Comparator<ScheduledMessageDTO> {
    /**
     * If `scheduledFor` is nullable, `compareValues` sorts null values before every non-null one.
     */
    override fun compare(a: ScheduledMessageDTO, b: ScheduledMessageDTO): Int =
        compareValues(a.scheduledFor, b.scheduledFor)
}
