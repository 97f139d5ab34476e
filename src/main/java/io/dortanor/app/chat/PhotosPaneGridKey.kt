package io.dortanor.app.chat

import io.dortanor.app.net.AttachmentSummaryDTO

// Maps a grid position to the caller's key for the item at that position.
class PhotosPaneGridKey(
    private val callerKey: (Any?) -> Any,
    private val objects: List<AttachmentSummaryDTO>,
) : (Int) -> Any {
    /**
     * The key depends on the item, not the index; out-of-range indices throw.
     */
    override fun invoke(index: Int): Any {
        return callerKey(objects[index])
    }
}
