package io.dortanor.app.chat

/**
 * Default per-item lambda that yields null for any item. A null key for every item leaves the lazy
 * list to key rows by position.
 */
private object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
