package io.dortanor.app.chat

import kotlin.jvm.internal.Lambda

/**
 * Default content type of the conversation list entries: every entry gets none.
 */
object ConversationsListItemsDefault1 : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * Null for every entry puts all rows in one shared, reusable content type.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
