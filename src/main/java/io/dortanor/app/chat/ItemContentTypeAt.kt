package io.dortanor.app.chat

/** Maps an item index to the content type of the item at that index. */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items. A null content type passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
