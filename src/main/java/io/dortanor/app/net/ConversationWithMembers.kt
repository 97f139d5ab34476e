/*
 * Pairs a conversation with its full member list for JSON decoding.
 */
package io.dortanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ConversationWithMembers(
    val conversation: ConversationDTO,
    val members: List<MemberDTO>,
)
