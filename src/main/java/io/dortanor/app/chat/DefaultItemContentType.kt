/*
 * Content-type function that returns null for every item, whatever it is.
 */
package io.dortanor.app.chat

private object DefaultItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
