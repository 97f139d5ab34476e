/*
 * Resolves an index to the key lambda's result for that item.
 */
package io.dortanor.app.chat

private class SearchResultsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
