/*
 * A key function that ignores its input and always returns null.
 */
package io.dortanor.app.chat

private object StickerGridNullKey : (Any) -> Nothing? {
    override fun invoke(it: Any) = null
}
