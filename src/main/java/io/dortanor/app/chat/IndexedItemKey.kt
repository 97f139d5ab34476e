package io.dortanor.app.chat

import io.dortanor.app.net.MessageDTO

/** Maps an item index to the key computed from that index and the message at it. */
private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<MessageDTO>,
) : (Int) -> Any {
    /**
     * The key may depend on the position as well as the message.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
