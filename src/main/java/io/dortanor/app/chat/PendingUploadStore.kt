/*
 * Keeps a process-wide map from message id to its attachment entries in a StateFlow, so collectors
 * see every change. put sets a message's whole list, setStage and setProgress rewrite one entry by
 * index, and remove and clear drop entries.
 */
package io.dortanor.app.chat

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory list of attachments still being prepared or uploaded, keyed by message id, so the UI
 * can render them as "uploading" tiles with their current stage and progress.
 */
object PendingUploadStore {

    enum class Stage { Compressing, Uploading }

    data class Entry(
        val localUri: Uri,
        val mime: String,
        val stage: Stage,
        val progress: Float, // 0f..1f, reset to 0 whenever the stage changes
    )

    private val _byMessageId = MutableStateFlow<Map<String, List<Entry>>>(emptyMap())
    val byMessageId: StateFlow<Map<String, List<Entry>>> = _byMessageId.asStateFlow()

    fun put(messageId: String, items: List<Entry>) {
        /**
         * Publishes a new map rather than mutating in place, so the StateFlow emits; an existing
         * id's list is replaced, not merged.
         */
        _byMessageId.value = _byMessageId.value + (messageId to items)
    }

    fun setProgress(messageId: String, index: Int, progress: Float) {
        val list = _byMessageId.value[messageId] ?: return
        // An unknown message id or an out-of-range index leaves the map unchanged.
        if (index in list.indices) {
            val updated = list.toMutableList()
            // Clamps the value, so 1.3 is stored as 1.0 and -0.2 as 0.0.
            updated[index] = updated[index].copy(progress = progress.coerceIn(0f, 1f))
            _byMessageId.value = _byMessageId.value + (messageId to updated)
        }
    }

    fun setStage(messageId: String, index: Int, stage: Stage) {
        val list = _byMessageId.value[messageId] ?: return
        if (index in list.indices) {
            val updated = list.toMutableList()
            // A stage change always restarts that entry's progress at 0.
            updated[index] = updated[index].copy(stage = stage, progress = 0f)
            _byMessageId.value = _byMessageId.value + (messageId to updated)
        }
    }

    fun get(messageId: String): List<Entry>? = _byMessageId.value[messageId]

    fun remove(messageId: String) {
        _byMessageId.value = _byMessageId.value - messageId
    }

    fun clear() { _byMessageId.value = emptyMap() }
}
