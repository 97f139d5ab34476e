package io.dortanor.app.chat

import io.dortanor.app.net.ConversationDTO

/**
 * Maps a list index to that conversation's content type; the index must be within items.
 */
private class ConversationContentType(
    private val contentType: (ConversationDTO) -> Any?,
    private val items: List<ConversationDTO>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
