package io.dortanor.app.chat

import io.dortanor.app.net.AttachmentSummaryDTO

// Maps a grid position to the caller's key for the item at that position.
class VideosPaneGridKey(
    private val callerKey: (Any?) -> Any,
    private val objects: List<AttachmentSummaryDTO>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The key is derived from the video, not its position; out-of-range indices throw.
        return callerKey(objects[index])
    }
}
