/*
 * Item function that returns null for whatever item it is given.
 */
package io.dortanor.app.chat

object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
