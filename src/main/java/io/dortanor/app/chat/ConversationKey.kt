/*
 * Resolves a nullable key for an index by passing items[index] to key.
 */
package io.dortanor.app.chat

private class ConversationKey(
    private val key: (Nothing?) -> Any?,
    private val items: List<Nothing?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
