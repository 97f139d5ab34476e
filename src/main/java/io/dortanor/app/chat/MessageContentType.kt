package io.dortanor.app.chat

import io.dortanor.app.net.MessageDTO

/** Every message row shares the one content type "message". */
private class MessageContentType(
    private val items: List<MessageDTO>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // This still throws for an out-of-range index, although the item is otherwise unused.
        items[index]
        return "message"
    }
}
