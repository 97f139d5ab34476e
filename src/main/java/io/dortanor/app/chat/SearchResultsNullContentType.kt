/*
 * A content-type function that ignores its argument and always yields null.
 */
package io.dortanor.app.chat

private object SearchResultsNullContentType : (Any) -> Nothing? {
    override fun invoke(it: Any) = null
}
