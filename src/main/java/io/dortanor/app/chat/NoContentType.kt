/*
 * Supplies a content-type function that reports null for every conversation.
 */
package io.dortanor.app.chat

import io.dortanor.app.net.ConversationDTO

private fun noContentType(): (ConversationDTO) -> Any? = { null }
