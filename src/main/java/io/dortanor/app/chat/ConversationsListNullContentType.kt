package io.dortanor.app.chat

/**
 * Default content type of the conversation list entries: every entry gets none.
 */
object ConversationsListNullContentType : (Any?) -> Nothing? {
    /**
     * Null for every entry puts all rows in one shared, reusable content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
