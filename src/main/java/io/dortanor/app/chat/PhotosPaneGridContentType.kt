package io.dortanor.app.chat

import io.dortanor.app.net.AttachmentSummaryDTO

// Maps a grid position to the caller's content type for the item at that position.
class PhotosPaneGridContentType(
    private val callerContentType: (Any?) -> Any?,
    private val objects: List<AttachmentSummaryDTO>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Content type comes from the item itself; an out-of-range index throws.
        return callerContentType(objects[index])
    }
}
