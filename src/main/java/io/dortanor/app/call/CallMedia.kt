package io.dortanor.app.call

/** A call's media kind; [wire] is its name on the backend and in the call log. */
enum class CallMedia(val wire: String) {
    AUDIO("audio"),
    VIDEO("video");

    companion object {
        fun fromWire(s: String?): CallMedia = entries.firstOrNull { it.wire == s } ?: AUDIO
    }
}
