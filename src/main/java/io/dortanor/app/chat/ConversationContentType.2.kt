package io.dortanor.app.chat

import io.dortanor.app.net.ConversationDTO

/**
 * Maps a list index to that conversation's content type; the index must be within items.
 */
private fun ConversationContentType(contentType: (ConversationDTO) -> Any?, items: List<ConversationDTO>): (Int) -> Any? =
    { index -> contentType(items[index]) }
