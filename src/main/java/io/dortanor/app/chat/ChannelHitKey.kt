/*
 * Adapts a per-item key function into a per-index one by passing items[index] to it.
 */
package io.dortanor.app.chat

private class ChannelHitKey(
    private val key: (Nothing?) -> Any,
    private val items: List<Nothing?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
