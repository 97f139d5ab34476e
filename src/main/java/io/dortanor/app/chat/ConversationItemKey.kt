/*
 * Adapts a conversation key function into a lookup by list index.
 */
package io.dortanor.app.chat

import io.dortanor.app.net.ConversationDTO

private fun ConversationItemKey(
    key: (ConversationDTO) -> Any,
    items: List<ConversationDTO>,
): (Int) -> Any = { index -> key(items[index]) }
