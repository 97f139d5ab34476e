package io.dortanor.app.auth

/**
 * Gives null for every item, so all rows share one content type.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
