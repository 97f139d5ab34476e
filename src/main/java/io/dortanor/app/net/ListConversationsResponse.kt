/*
 * Holds the conversations decoded from a serialized response; the conversations field has no
 * default, so decoding fails without it.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable data class ListConversationsResponse(val conversations: List<ConversationDTO>)
