package io.dortanor.app.chat

/** Maps an item index to the key of the item at that index. */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
