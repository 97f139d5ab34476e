package io.dortanor.app.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Human-readable preview of a call-log JSON payload.
 * Falls back to a plain call label for missing, blank or unparsable input.
 */
internal fun callLogPreview(raw: String?): String {
    if (raw.isNullOrBlank()) return "📞 Call"
    // Valid JSON that is not an object also throws here and falls back to the plain label.
    val o = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()
        ?: return "📞 Call"
    val media = o["media"]?.jsonPrimitive?.contentOrNull ?: "audio"
    val status = o["status"]?.jsonPrimitive?.contentOrNull ?: ""
    val dur = o["duration_s"]?.jsonPrimitive?.intOrNull ?: 0
    val icon = if (media == "video") "📹" else "📞"
    // Ended calls show minutes:seconds, so 125 s gives "2:05"; a missing or non-integer duration_s
    // counts as 0 and shows no time.
    return when (status) {
        "ended" -> if (dur > 0) "$icon Call · %d:%02d".format(dur / 60, dur % 60) else "$icon Call"
        "missed" -> "📵 Missed call"
        "busy" -> "⚠️ Busy"
        "declined" -> "⛔ Declined"
        "failed" -> "⚠️ Failed call"
        else -> "$icon Call"
    }
}
