/*
 * Maps a list index to the key computed for that list's item.
 */
package io.dortanor.app.chat

class KeyedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
