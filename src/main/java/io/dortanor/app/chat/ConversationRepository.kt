/*
 * Forwards conversation operations to the shared network API, one remote call per method,
 * unwrapping response envelopes and packing arguments into request bodies. The only state is the
 * API reference read from NetworkModule when the repository is built.
 */
package io.dortanor.app.chat

import io.dortanor.app.net.AddMemberRequest
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.CreateConversationRequest
import io.dortanor.app.net.MemberDTO
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.RenameConversationRequest

class ConversationRepository {
    private val api = NetworkModule.api

    suspend fun list(): List<ConversationDTO> =
        api.listConversations().conversations

    suspend fun get(id: String): Pair<ConversationDTO, List<MemberDTO>> {
        // One call returns both parts, split into a pair of conversation and its members.
        val r = api.getConversation(id)
        return r.conversation to r.members
    }

    /**
     * A null displayName is sent as an empty string; kind is passed through unchanged, so null
     * stays null.
     */
    suspend fun create(
        displayName: String?,
        otherUserIds: List<String>,
        kind: String? = null,
    ): ConversationDTO =
        api.createConversation(CreateConversationRequest(displayName.orEmpty(), kind, otherUserIds))

    suspend fun addMember(conversationId: String, userId: String) {
        api.addMember(conversationId, AddMemberRequest(userId))
    }

    suspend fun removeMember(conversationId: String, userId: String) {
        api.removeMember(conversationId, userId)
    }

    suspend fun rename(conversationId: String, newName: String) {
        api.renameConversation(conversationId, RenameConversationRequest(newName))
    }

    suspend fun deleteForAll(conversationId: String) {
        api.deleteConversationForAll(conversationId)
    }

    /**
     * Takes no arguments and returns whatever conversation the server hands back.
     */
    suspend fun getOrCreateSelfChat(): ConversationDTO =
        api.getOrCreateSelfChat()
}
