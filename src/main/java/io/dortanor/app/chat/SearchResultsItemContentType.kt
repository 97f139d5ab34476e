/*
 * Maps a grid index to the content type of the matching list item.
 */
package io.dortanor.app.chat

private class SearchResultsItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
