/*
 * Maps the lowercase wire names of notification kinds to enum values, returning null for anything
 * unrecognised.
 */
package io.dortanor.app.push

/** Notification kinds and their wire values. */
enum class NotifyKind {
    Message,
    Edit,
    Delete,
    Reaction,
    Read;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Message", " message" and null all give null.
         */
        fun fromWire(s: String?): NotifyKind? = when (s) {
            "message" -> Message
            "edit" -> Edit
            "delete" -> Delete
            "reaction" -> Reaction
            "read" -> Read
            else -> null
        }
    }
}
