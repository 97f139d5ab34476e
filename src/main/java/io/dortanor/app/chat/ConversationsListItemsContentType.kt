package io.dortanor.app.chat

/**
 * Maps a list index to the content type of the entry at that index.
 */
class ConversationsListItemsContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws, as with the key lookup.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
