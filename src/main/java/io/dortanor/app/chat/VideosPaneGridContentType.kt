package io.dortanor.app.chat

import io.dortanor.app.net.AttachmentSummaryDTO

// Maps a grid position to the caller's content type for the item at that position.
class VideosPaneGridContentType(
    private val contentTypeEval: (Any?) -> Any?,
    private val videos: List<AttachmentSummaryDTO>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Content type is read from the video itself; an out-of-range index throws.
        return contentTypeEval(videos[index])
    }
}
