package io.dortanor.app.chat

/**
 * Maps a list index to the key of the entry at that index.
 */
class ConversationsListItemsKey(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws, and returned keys must be unique across entries.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
