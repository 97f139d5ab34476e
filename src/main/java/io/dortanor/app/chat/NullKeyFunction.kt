package io.dortanor.app.chat

internal object NullKeyFunction : (Any?) -> Any? {
    /**
     * Maps every argument, null included, to null.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }

}
