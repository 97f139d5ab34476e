/*
 * STAND-IN (backend replacement, see StubBackend.kt): the chat endpoints and their realtime events.
 * Conversations, members, messages (ciphertext relayed as the sender sealed it), reactions, edits,
 * deletes, forwards, read marks, typing, scheduled sends delivered at their time, user lookup and
 * contact match, all in memory. Every change tells the members over v1/ws (inbox_updated with its
 * cause, typing, conversation_deleted_for_all).
 */
package io.dortanor.stubs

import io.dortanor.app.chat.ContactDiscovery
import io.dortanor.app.net.AttachmentSummaryDTO
import io.dortanor.app.net.AckRequest
import io.dortanor.app.net.AckResponse
import io.dortanor.app.net.AddMemberRequest
import io.dortanor.app.net.ContactMatchEntryDTO
import io.dortanor.app.net.ContactMatchRequest
import io.dortanor.app.net.ContactMatchResponse
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.ConversationWithMembers
import io.dortanor.app.net.CreateConversationRequest
import io.dortanor.app.net.DeliveryDTO
import io.dortanor.app.net.DeviceEncKeyDTO
import io.dortanor.app.net.EditMessageRequest
import io.dortanor.app.net.ForwardMessageRequest
import io.dortanor.app.net.ListConversationsResponse
import io.dortanor.app.net.ListDeviceKeysResponse
import io.dortanor.app.net.ListMessagesResponse
import io.dortanor.app.net.ListScheduledResponse
import io.dortanor.app.net.MarkReadRequest
import io.dortanor.app.net.MarkReadResponse
import io.dortanor.app.net.MemberDTO
import io.dortanor.app.net.MemberSummaryDTO
import io.dortanor.app.net.MessageDTO
import io.dortanor.app.net.ReactionBucketDTO
import io.dortanor.app.net.ReactionRequest
import io.dortanor.app.net.RenameConversationRequest
import io.dortanor.app.net.ScheduleMessageRequest
import io.dortanor.app.net.ScheduledMessageDTO
import io.dortanor.app.net.SendMessageRequest
import io.dortanor.app.net.UserLookupRequest
import io.dortanor.app.net.UserLookupResponse
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse

class StubConv(val id: String, val kind: String, var displayName: String, val createdBy: String) {
    val createdAt = now()
    var updatedAt = createdAt
    /** user id → role ("admin" or "member"). */
    val members: MutableMap<String, String> = java.util.Collections.synchronizedMap(LinkedHashMap())
    val messages = CopyOnWriteArrayList<StubMsg>()
}

class StubMsg(var dto: MessageDTO) {
    val readBy = ConcurrentHashMap.newKeySet<String>()
    val ackedBy = ConcurrentHashMap.newKeySet<String>()
    /** emoji → user ids, in first-reaction order. */
    val reactions = java.util.LinkedHashMap<String, MutableSet<String>>()
}

class StubScheduled(val dto: ScheduledMessageDTO, val req: ScheduleMessageRequest, val future: ScheduledFuture<*>)

object ChatState {
    val convs = ConcurrentHashMap<String, StubConv>()
    val scheduled = ConcurrentHashMap<String, StubScheduled>()
    val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-scheduled").apply { isDaemon = true } }
}

/** Instants as the app's clients write them, always with milliseconds so they sort as text. */
private fun stamp(t: Instant = Instant.now()): String = t.truncatedTo(java.time.temporal.ChronoUnit.MILLIS)
    .let { if (it.nano == 0) it.plusMillis(1) else it }.toString()

private fun memberDto(userId: String, role: String): MemberDTO {
    val u = StubState.users[userId]
    return MemberDTO(userId, u?.displayName ?: "?", email = u?.email ?: "", role = role)
}

/** A direct chat is named after the other person, whoever looks at it. */
private fun StubConv.toDto(viewer: String) = ConversationDTO(
    id, kind,
    if (kind == "direct") members.keys.firstOrNull { it != viewer }?.let { StubState.users[it]?.displayName } ?: displayName else displayName,
    createdBy, false, createdAt, updatedAt,
    members.keys.filter { it != viewer }.map { MemberSummaryDTO(it, StubState.users[it]?.displayName ?: "?") },
)

/** The message as [device] sees it: with the key wrap its approving device left for it, if linked later. */
private fun StubMsg.toDto(conv: StubConv, device: String? = null): MessageDTO = synchronized(this) {
    dto.copy(
        extraWrap = device?.let { linkExtraWraps[it]?.get(dto.id) },
        reactions = reactions.filterValues { it.isNotEmpty() }.map { (e, u) -> ReactionBucketDTO(e, u.size, u.toList()) },
        delivery = DeliveryDTO(
            recipients = (conv.members.size - 1).toLong().coerceAtLeast(0),
            deliveredUsers = ackedBy.map { StubState.devices[it]?.userId ?: it }.distinct().size.toLong(),
            readUsers = readBy.size.toLong(),
        ),
    )
}

/** Tells every member but [except] about a change in this conversation. */
private fun StubConv.tell(cause: String, except: String? = null) =
    members.keys.filter { it != except }.forEach { StubState.push(it, "inbox_updated", id, cause = cause) }

private fun conversationOf(call: StubBackend.Call, s: Session, i: Int = 1): Pair<StubConv?, MockResponse?> {
    val c = ChatState.convs[call.param(i)] ?: return null to StubBackend.error(404, "no such conversation")
    if (!c.members.containsKey(s.userId)) return null to StubBackend.error(403, "not a member")
    return c to null
}

/** Adds a message from [sender] to [c] and tells the others. */
private fun post(c: StubConv, sender: String, deviceId: String?, ciphertext: String, wrappedCek: String, sig: String,
                 contentType: String?, replyTo: String? = null, doNotForward: Boolean = false,
                 forwardedFrom: String? = null, depth: Int = 0, attachments: List<AttachmentSummaryDTO> = emptyList()): StubMsg {
    val m = StubMsg(MessageDTO(
        id = newId(), conversationId = c.id, senderUserId = sender, senderDeviceId = deviceId,
        ciphertext = ciphertext, wrappedCek = wrappedCek, senderSig = sig, contentType = contentType ?: "text/plain",
        sentAt = stamp(), doNotForward = doNotForward, replyToMessageId = replyTo,
        forwardedFromMessageId = forwardedFrom, forwardDepth = depth, attachments = attachments,
    ))
    c.messages += m
    c.updatedAt = m.dto.sentAt
    c.tell("message", except = sender)
    return m
}

private fun deliverScheduled(id: String) {
    val s = ChatState.scheduled.remove(id) ?: return
    val c = ChatState.convs[s.dto.conversationId] ?: return
    if (!c.members.containsKey(s.dto.senderUserId)) return
    post(c, s.dto.senderUserId, s.dto.senderDeviceId, s.req.ciphertext, s.req.wrappedCek, s.req.senderSig, s.req.contentType, s.req.replyToMessageId)
    // The sender's own list learns of it too: it went out while they may be elsewhere.
    StubState.push(s.dto.senderUserId, "inbox_updated", c.id, cause = "scheduled")
}

private fun findMessage(c: StubConv, id: String): StubMsg? = c.messages.firstOrNull { it.dto.id == id }

internal fun StubBackend.installChat() {
    val conv = "/v1/conversations/([^/]+)"

    authed("GET", "/v1/conversations/") { _, s ->
        ok(ListConversationsResponse(ChatState.convs.values.filter { it.members.containsKey(s.userId) }
            .sortedByDescending { it.updatedAt }.map { it.toDto(s.userId) }))
    }
    authed("POST", "/v1/conversations/") { call, s ->
        val r = call.body<CreateConversationRequest>()
        val others = r.initialMembers.distinct().filter { it != s.userId }
        if (others.any { !StubState.users.containsKey(it) }) return@authed error(404, "no such user")
        val kind = r.kind ?: "group"
        if (kind == "direct") {
            if (others.size != 1) return@authed error(400, "a direct chat has exactly one other member")
            ChatState.convs.values.firstOrNull { it.kind == "direct" && it.members.keys == setOf(s.userId, others[0]) }
                ?.let { return@authed ok(it.toDto(s.userId)) }
        }
        val c = StubConv(newId(), kind, r.displayName.trim(), s.userId)
        c.members[s.userId] = "admin"
        others.forEach { c.members[it] = "member" }
        ChatState.convs[c.id] = c
        c.tell("created", except = s.userId)
        ok(c.toDto(s.userId))
    }
    authed("POST", "/v1/conversations/self") { _, s ->
        val c = ChatState.convs.values.firstOrNull { it.kind == "self" && it.createdBy == s.userId }
            ?: StubConv(newId(), "self", "Saved messages", s.userId).also { it.members[s.userId] = "admin"; ChatState.convs[it.id] = it }
        ok(c.toDto(s.userId))
    }
    authed("GET", conv) { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        ok(ConversationWithMembers(c.toDto(s.userId), c.members.map { (u, role) -> memberDto(u, role) }))
    }
    authed("PATCH", conv) { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        val name = call.body<RenameConversationRequest>().displayName.trim()
        if (name.isEmpty()) return@authed error(400, "name required")
        c.displayName = name
        c.updatedAt = stamp()
        c.tell("rename")
        ok(c.toDto(s.userId))
    }
    authed("POST", "$conv/delete-for-all") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        if (c.members[s.userId] != "admin" && c.kind != "direct") return@authed error(403, "only an admin can delete the group")
        ChatState.convs.remove(c.id)
        c.members.keys.forEach { StubState.push(it, "conversation_deleted_for_all", c.id) }
        noContent()
    }
    authed("POST", "$conv/members") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        val r = call.body<AddMemberRequest>()
        if (c.kind != "group") return@authed error(400, "members can only be added to a group")
        if (c.members[s.userId] != "admin") return@authed error(403, "only an admin can add members")
        if (!StubState.users.containsKey(r.userId)) return@authed error(404, "no such user")
        c.members[r.userId] = r.role ?: "member"
        c.updatedAt = stamp()
        c.tell("members")
        noContent()
    }
    authed("DELETE", "$conv/members/([^/]+)") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        val target = call.param(2)
        if (target != s.userId && c.members[s.userId] != "admin") return@authed error(403, "only an admin can remove members")
        if (c.members.remove(target) == null) return@authed error(404, "not a member")
        c.tell("members")
        StubState.push(target, "inbox_updated", c.id)
        if (c.members.isEmpty()) ChatState.convs.remove(c.id)
        noContent()
    }
    authed("GET", "$conv/device-keys") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        ok(ListDeviceKeysResponse(StubState.devices.values
            .filter { c.members.containsKey(it.userId) && !it.revoked && it.publicEncryptionKey != null }
            .map { DeviceEncKeyDTO(it.id, it.userId, it.publicEncryptionKey!!) }))
    }
    authed("POST", "$conv/typing") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        c.members.keys.filter { it != s.userId }.forEach { StubState.push(it, "typing", c.id, fromUserId = s.userId) }
        noContent()
    }

    // ---- messages ----
    authed("GET", "$conv/messages") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        val before = call.query("before")
        val limit = call.query("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        ok(ListMessagesResponse(c.messages.filter { before == null || it.dto.sentAt < before }
            .sortedByDescending { it.dto.sentAt }.take(limit).map { it.toDto(c, s.deviceId) }))
    }
    authed("POST", "$conv/messages") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        val r = call.body<SendMessageRequest>()
        if (r.replyToMessageId != null && findMessage(c, r.replyToMessageId!!) == null) return@authed error(400, "reply target not found")
        ok(post(c, s.userId, s.deviceId, r.ciphertext, r.wrappedCek, r.senderSig, r.contentType, r.replyToMessageId, r.doNotForward,
            attachments = StubAttachments.summaries(r.attachmentIds)).toDto(c))
    }
    authed("POST", "$conv/messages/forward") { call, s ->
        val (dest, err) = conversationOf(call, s); dest ?: return@authed err!!
        val r = call.body<ForwardMessageRequest>()
        val src = ChatState.convs.values.firstOrNull { it.members.containsKey(s.userId) && findMessage(it, r.sourceMessageId) != null }
            ?.let { findMessage(it, r.sourceMessageId) } ?: return@authed error(404, "source message not found")
        if (src.dto.doNotForward) return@authed error(403, "this message may not be forwarded")
        ok(post(dest, s.userId, s.deviceId, r.ciphertext, r.wrappedCek, r.senderSig, r.contentType,
            doNotForward = r.doNotForward, forwardedFrom = src.dto.id, depth = src.dto.forwardDepth + 1, attachments = src.dto.attachments).toDto(dest))
    }
    authed("PATCH", "$conv/messages/([^/]+)") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        val m = findMessage(c, call.param(2)) ?: return@authed error(404, "no such message")
        if (m.dto.senderUserId != s.userId) return@authed error(403, "only the sender can edit")
        if (m.dto.deletedForAllAt != null) return@authed error(409, "message deleted")
        val r = call.body<EditMessageRequest>()
        m.dto = m.dto.copy(ciphertext = r.ciphertext, wrappedCek = r.wrappedCek, senderSig = r.senderSig,
            contentType = r.contentType ?: m.dto.contentType, lastEditedAt = stamp())
        c.tell("edit", except = s.userId)
        ok(m.toDto(c))
    }
    authed("DELETE", "$conv/messages/([^/]+)") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        val m = findMessage(c, call.param(2)) ?: return@authed error(404, "no such message")
        if (m.dto.senderUserId != s.userId) return@authed error(403, "only the sender can delete for everyone")
        val at = stamp()
        m.dto = m.dto.copy(ciphertext = null, wrappedCek = null, senderSig = null, deletedForAllAt = at,
            permanentlyDeletedAt = if (call.query("permanent") == "true") at else null)
        c.tell("delete", except = s.userId)
        noContent()
    }
    authed("POST", "$conv/messages/([^/]+)/reactions") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        val m = findMessage(c, call.param(2)) ?: return@authed error(404, "no such message")
        val emoji = call.body<ReactionRequest>().emoji
        if (emoji.isBlank()) return@authed error(400, "emoji required")
        synchronized(m) { m.reactions.getOrPut(emoji) { mutableSetOf() } += s.userId }
        c.tell("reaction", except = s.userId)
        noContent()
    }
    authed("DELETE", "$conv/messages/([^/]+)/reactions") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        val m = findMessage(c, call.param(2)) ?: return@authed error(404, "no such message")
        synchronized(m) { m.reactions[call.query("emoji")]?.remove(s.userId) }
        c.tell("reaction", except = s.userId)
        noContent()
    }

    // ---- read marks and device sync ----
    authed("POST", "/v1/sync/mark_read") { call, s ->
        var marked = 0L
        val told = mutableSetOf<Pair<String, String>>()
        for (id in call.body<MarkReadRequest>().messageIds) {
            val c = ChatState.convs.values.firstOrNull { it.members.containsKey(s.userId) && findMessage(it, id) != null } ?: continue
            val m = findMessage(c, id)!!
            if (m.dto.senderUserId == s.userId || !m.readBy.add(s.userId)) continue
            marked++
            told += m.dto.senderUserId to c.id
        }
        told.forEach { (u, c) -> StubState.push(u, "inbox_updated", c, cause = "read") }
        ok(MarkReadResponse(marked))
    }
    authed("GET", "/v1/sync/") { _, s ->
        val me = s.deviceId ?: s.userId
        ok(ListMessagesResponse(ChatState.convs.values.filter { it.members.containsKey(s.userId) }.flatMap { c ->
            c.messages.filter { it.dto.senderUserId != s.userId && me !in it.ackedBy }.map { it.toDto(c, s.deviceId) }
        }))
    }
    authed("POST", "/v1/sync/ack") { call, s ->
        val me = s.deviceId ?: s.userId
        val ids = call.body<AckRequest>().messageIds.toSet()
        val acked = ChatState.convs.values.filter { it.members.containsKey(s.userId) }
            .flatMap { it.messages }.count { it.dto.id in ids && it.ackedBy.add(me) }
        ok(AckResponse(acked.toLong()))
    }

    // ---- scheduled sends ----
    authed("POST", "$conv/scheduled") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        val r = call.body<ScheduleMessageRequest>()
        val at = runCatching { OffsetDateTime.parse(r.scheduledFor).toInstant() }.getOrNull()
            ?: return@authed error(400, "scheduled_for must be RFC 3339")
        if (at.isBefore(Instant.now())) return@authed error(400, "scheduled_for is in the past")
        val dto = ScheduledMessageDTO(newId(), c.id, s.userId, s.deviceId, r.ciphertext, r.wrappedCek, r.senderSig,
            r.contentType ?: "text/plain", stamp(), at.toString())
        val delay = java.time.Duration.between(Instant.now(), at).toMillis()
        val f = ChatState.timer.schedule({ deliverScheduled(dto.id) }, delay, TimeUnit.MILLISECONDS)
        ChatState.scheduled[dto.id] = StubScheduled(dto, r, f)
        ok(dto)
    }
    authed("GET", "$conv/scheduled") { call, s ->
        val (c, err) = conversationOf(call, s); c ?: return@authed err!!
        ok(ListScheduledResponse(ChatState.scheduled.values.map { it.dto }
            .filter { it.conversationId == c.id && it.senderUserId == s.userId }.sortedBy { it.scheduledFor }))
    }
    authed("DELETE", "/v1/scheduled/([^/]+)") { call, s ->
        val sc = ChatState.scheduled[call.param(1)]
        if (sc == null || sc.dto.senderUserId != s.userId) return@authed error(404, "no such scheduled message")
        ChatState.scheduled.remove(sc.dto.id)
        sc.future.cancel(false)
        ok(sc.dto)
    }

    // ---- people ----
    authed("POST", "/v1/users/lookup") { call, _ ->
        val r = call.body<UserLookupRequest>()
        val u = when {
            r.email != null -> StubState.userByEmail(r.email!!)
            r.username != null -> StubState.users.values.firstOrNull { usernameOf(it).equals(r.username!!.trim().removePrefix("@"), true) }
            r.phone != null -> StubState.users.values.firstOrNull { phoneOf(it)?.filter { c -> c.isDigit() } == r.phone!!.filter { c -> c.isDigit() } }
            else -> null
        } ?: return@authed error(404, "no such user")
        ok(UserLookupResponse(u.id, u.displayName, usernameOf(u), profiles[u.id]?.avatarId))
    }
    authed("POST", "/v1/users/contact_match") { call, s ->
        val wanted = call.body<ContactMatchRequest>().hashes.toSet()
        ok(ContactMatchResponse(StubState.users.values.filter { it.id != s.userId }.filter { u ->
            listOfNotNull(u.email.trim().lowercase(), phoneOf(u)?.filter { it == '+' || it.isDigit() })
                .any { ContactDiscovery.hash(it) in wanted }
        }.map { ContactMatchEntryDTO(it.id, it.displayName, usernameOf(it)) }))
    }
}

/** Usernames and phones live in the profile area (StubProfile.kt). */
internal fun usernameOf(u: User): String? = profiles[u.id]?.username
private fun phoneOf(u: User): String? = profiles[u.id]?.phone
