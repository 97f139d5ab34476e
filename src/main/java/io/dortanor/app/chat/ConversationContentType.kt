/*
 * Adapts per-item content-type functions into per-index lookups. The class and the same-named
 * function both read items[index].
 */
package io.dortanor.app.chat

import io.dortanor.app.net.ConversationDTO

private class ConversationContentType(
    private val contentType: (Nothing?) -> Nothing?,
    private val items: List<Nothing?>,
) : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? = contentType.invoke(items[index])
}

/**
 * Typed for ConversationDTO. It returns a lambda that keeps items and looks each index up when
 * called.
 */
private fun ConversationContentType(contentType: (ConversationDTO) -> Any?, items: List<ConversationDTO>): (Int) -> Any? =
    { index -> contentType(items[index]) }
