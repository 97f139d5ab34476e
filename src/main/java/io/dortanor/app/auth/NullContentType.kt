/*
 * Content-type function that returns null for every item, giving all items one shared type.
 */
package io.dortanor.app.auth

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
