/*
 * Adapts a per-item content-type function into a per-index one by passing items[index] to it.
 */
package io.dortanor.app.chat

private class ChannelHitContentType(
    private val contentType: (Nothing?) -> Nothing?,
    private val items: List<Nothing?>,
) : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? = contentType.invoke(items[index])
}
