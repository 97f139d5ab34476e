package io.dortanor.app.chat

private class ConversationContentType(
    private val contentType: (Nothing?) -> Nothing?,
    private val items: List<Nothing?>,
) : Function1<Int, Nothing?> {
    /**
     * The Nothing? return type gives every conversation row a null content type.
     */
    override fun invoke(index: Int): Nothing? = contentType.invoke(items[index])
}
