/*
 * Stores the tapped attachment's id and MIME type in viewingAttachment, unless selection mode was
 * on when this handler was built.
 */
package io.dortanor.app.chat

private class ViewAttachmentHandler(
    private val selectionMode: Boolean,
    private val viewingAttachment: androidx.compose.runtime.MutableState<Pair<String, String>?>,
) : (String, String) -> Unit {
    override fun invoke(id: String, mime: String) {
        if (!selectionMode) {
            viewingAttachment.value = id to mime
        }
    }
}
