/*
 * Maps a list index to the content type of that list's item.
 */
package io.dortanor.app.chat

class ContentTypeItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
