/*
 * A key function that maps every item, including null, to null.
 */
package io.dortanor.app.chat

internal object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
