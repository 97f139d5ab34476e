package io.dortanor.app.chat

// Default per-item lambda of the videos grid: returns null for every item.
internal object VideosPaneGridNoKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type admits only null, whatever argument arrives.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
