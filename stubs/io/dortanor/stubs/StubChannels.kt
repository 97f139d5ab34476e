/*
 * STAND-IN (backend replacement, see StubBackend.kt): the channels endpoints and their realtime events
 * (channel_post, channel_epoch_bumped), and the global search over users and channels.
 * Only authors post, publish sender keys and wrap keys; the owner adds and removes authors and
 * archives; each subscriber's or author's device gets the current sender key through a wrap.
 */
package io.dortanor.stubs

import io.dortanor.app.net.AddChannelAuthorRequest
import io.dortanor.app.net.ChannelAuthorDTO
import io.dortanor.app.net.ChannelDTO
import io.dortanor.app.net.ChannelEnvelopeResponse
import io.dortanor.app.net.ChannelMessageDTO
import io.dortanor.app.net.ChannelPendingWrapDTO
import io.dortanor.app.net.ChannelSubscriberDTO
import io.dortanor.app.net.CreateChannelRequest
import io.dortanor.app.net.GlobalSearchChannelDTO
import io.dortanor.app.net.GlobalSearchRequest
import io.dortanor.app.net.GlobalSearchResponse
import io.dortanor.app.net.GlobalSearchUserDTO
import io.dortanor.app.net.ListChannelAuthorsResponse
import io.dortanor.app.net.ListChannelMessagesResponse
import io.dortanor.app.net.ListChannelPendingWrapsResponse
import io.dortanor.app.net.ListChannelSubscribersResponse
import io.dortanor.app.net.ListChannelsResponse
import io.dortanor.app.net.PostChannelMessageRequest
import io.dortanor.app.net.PublishChannelSenderKeyRequest
import io.dortanor.app.net.PublishChannelSenderKeyResponse
import io.dortanor.app.net.PutChannelKeyWrapsRequest
import io.dortanor.app.net.RealtimeClient
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import okhttp3.mockwebserver.MockResponse

class StubChannel(val id: String, val kind: String, val displayName: String, val description: String?,
                  val visibility: String, val ownerId: String) {
    var updatedAt: String = now()
    var archived = false
    /** userId -> author record (role "owner" or "author"). */
    val authors: MutableMap<String, ChannelAuthorDTO> = ConcurrentHashMap()
    /** userId -> subscribed at. */
    val subscribers: MutableMap<String, String> = ConcurrentHashMap()
    var senderKeyId: String? = null
    var epoch = 0
    var keyWrittenAt = ""
    var escrowWrappedKey: String? = null
    /** deviceId -> wrap of the current sender key. */
    val wraps: MutableMap<String, String> = ConcurrentHashMap()
    val posts = CopyOnWriteArrayList<ChannelMessageDTO>()

    fun dto() = ChannelDTO(id, kind, displayName, description, senderKeyId, updatedAt)
    fun members(): Set<String> = subscribers.keys + authors.keys
    fun isOwner(userId: String) = authors[userId]?.role == "owner"
}

object StubChannels {
    val channels = ConcurrentHashMap<String, StubChannel>()

    fun author(userId: String, role: String) = StubState.users[userId]!!.let {
        ChannelAuthorDTO(userId, role, it.displayName, it.email, now())
    }

    fun notify(ch: StubChannel, type: String, data: JsonObject) =
        ch.members().forEach { StubState.push(it, type, data = data) }
}

private inline fun <reified T> json(value: T): JsonObject = wire.encodeToJsonElement(value) as JsonObject

internal fun StubBackend.installChannels() {
    val chans = StubChannels.channels
    /** A live channel, or null for the handler to answer 404. */
    fun live(id: String): StubChannel? = chans[id]?.takeIf { !it.archived }
    fun channelRoute(method: String, suffix: String, handler: (StubBackend.Call, Session, StubChannel) -> MockResponse) =
        authed(method, "/v1/channels/([^/]+)$suffix") { call, s ->
            val ch = live(call.param(1)) ?: return@authed error(404, "no such channel")
            handler(call, s, ch)
        }

    authed("GET", "/v1/channels/") { _, s ->
        ok(ListChannelsResponse(chans.values.filter { !it.archived && s.userId in it.subscribers }
            .sortedByDescending { it.updatedAt }.map { it.dto() }))
    }
    authed("POST", "/v1/channels/") { call, s ->
        val r = call.body<CreateChannelRequest>()
        if (r.kind !in setOf("org", "broadcast")) return@authed error(400, "kind must be org or broadcast")
        if (r.displayName.isBlank()) return@authed error(400, "display_name is required")
        val vis = r.subscriberVisibility ?: "authors"
        if (vis !in setOf("public", "subscribers", "authors")) return@authed error(400, "bad subscriber_visibility")
        val ch = StubChannel(newId(), r.kind, r.displayName.trim(), r.description, vis, s.userId)
        ch.authors[s.userId] = StubChannels.author(s.userId, "owner")
        ch.subscribers[s.userId] = now()
        chans[ch.id] = ch
        ok(ch.dto())
    }
    channelRoute("GET", "") { _, _, ch -> ok(ch.dto()) }
    channelRoute("DELETE", "") { _, s, ch ->
        if (!ch.isOwner(s.userId)) return@channelRoute error(403, "only the owner archives")
        ch.archived = true
        ok(ch.dto())
    }
    channelRoute("POST", "/subscribe") { _, s, ch -> ch.subscribers.putIfAbsent(s.userId, now()); noContent() }
    channelRoute("DELETE", "/subscribe") { _, s, ch -> ch.subscribers.remove(s.userId); noContent() }
    channelRoute("GET", "/subscribers") { _, s, ch ->
        val allowed = when (ch.visibility) {
            "public" -> true
            "subscribers" -> s.userId in ch.members()
            else -> s.userId in ch.authors
        }
        if (!allowed) return@channelRoute error(403, "subscribers are hidden")
        ok(ListChannelSubscribersResponse(ch.subscribers.keys.map { ChannelSubscriberDTO(it, StubState.users[it]?.displayName) }))
    }

    channelRoute("GET", "/authors") { _, _, ch -> ok(ListChannelAuthorsResponse(ch.authors.values.sortedBy { it.joinedAt })) }
    channelRoute("POST", "/authors") { call, s, ch ->
        if (!ch.isOwner(s.userId)) return@channelRoute error(403, "only the owner adds authors")
        val r = call.body<AddChannelAuthorRequest>()
        if (StubState.users[r.userId] == null) return@channelRoute error(404, "no such user")
        ch.authors.putIfAbsent(r.userId, StubChannels.author(r.userId, r.role ?: "author"))
        ch.subscribers.putIfAbsent(r.userId, now())
        noContent()
    }
    authed("DELETE", "/v1/channels/([^/]+)/authors/([^/]+)") { call, s ->
        val ch = live(call.param(1)) ?: return@authed error(404, "no such channel")
        if (!ch.isOwner(s.userId)) return@authed error(403, "only the owner removes authors")
        if (ch.isOwner(call.param(2))) return@authed error(400, "the owner stays an author")
        ch.authors.remove(call.param(2)) ?: return@authed error(404, "not an author")
        noContent()
    }

    channelRoute("GET", "/messages") { call, _, ch ->
        val before = call.query("before")?.let(Instant::parse)
        val limit = call.query("limit")?.toIntOrNull() ?: 50
        ok(ListChannelMessagesResponse(ch.posts.filter { before == null || Instant.parse(it.sentAt) < before }
            .sortedByDescending { Instant.parse(it.sentAt) }.take(limit)))
    }
    channelRoute("POST", "/messages") { call, s, ch ->
        if (s.userId !in ch.authors) return@channelRoute error(403, "only authors post")
        if (ch.kind == "org" && ch.senderKeyId == null) return@channelRoute error(409, "no sender key yet")
        val r = call.body<PostChannelMessageRequest>()
        val m = ChannelMessageDTO(newId(), ch.id, ch.senderKeyId.takeIf { ch.kind == "org" }, s.userId, s.deviceId,
            r.body, r.authorSig, r.contentType ?: "text/plain", now())
        ch.posts += m
        ch.updatedAt = m.sentAt
        StubChannels.notify(ch, "channel_post", json(RealtimeClient.ChannelPostPayload(ch.id, m.id)))
        ok(m)
    }

    channelRoute("POST", "/sender-key") { call, s, ch ->
        if (s.userId !in ch.authors) return@channelRoute error(403, "only authors publish keys")
        val r = call.body<PublishChannelSenderKeyRequest>()
        val reason = r.reason ?: if (ch.senderKeyId == null) "initial" else "rotation"
        ch.wraps.clear()
        ch.senderKeyId = newId(); ch.epoch++; ch.keyWrittenAt = now(); ch.escrowWrappedKey = r.escrowWrappedKey
        r.wraps.filter { StubState.devices[it.deviceId]?.userId == it.userId && it.userId in ch.members() }
            .forEach { ch.wraps[it.deviceId] = it.wrapBlob }
        ch.updatedAt = ch.keyWrittenAt
        StubChannels.notify(ch, "channel_epoch_bumped",
            json(RealtimeClient.ChannelEpochBumpedPayload(ch.id, ch.epoch, ch.senderKeyId!!, reason)))
        ok(PublishChannelSenderKeyResponse(ch.senderKeyId!!, ch.epoch, reason))
    }
    channelRoute("GET", "/sender-key/envelope") { _, s, ch ->
        val skid = ch.senderKeyId ?: return@channelRoute error(404, "no sender key")
        val wrap = s.deviceId?.let { ch.wraps[it] } ?: return@channelRoute error(404, "no wrap for this device")
        ok(ChannelEnvelopeResponse(ch.epoch, skid, wrap, ch.keyWrittenAt))
    }
    channelRoute("GET", "/pending-wraps") { _, s, ch ->
        if (s.userId !in ch.authors) return@channelRoute error(403, "only authors wrap keys")
        val members = ch.members()
        val pending = if (ch.senderKeyId == null) emptyList() else StubState.devices.values
            .filter { it.userId in members && !it.revoked && it.publicEncryptionKey != null && it.id !in ch.wraps }
            .map { ChannelPendingWrapDTO(it.userId, it.id, it.publicEncryptionKey!!) }
        ok(ListChannelPendingWrapsResponse(pending))
    }
    channelRoute("PUT", "/key-wraps") { call, s, ch ->
        if (s.userId !in ch.authors) return@channelRoute error(403, "only authors wrap keys")
        call.body<PutChannelKeyWrapsRequest>().wraps
            .filter { StubState.devices[it.deviceId]?.userId == it.userId && it.userId in ch.members() }
            .forEach { ch.wraps[it.deviceId] = it.wrapBlob }
        noContent()
    }

    authed("POST", "/v1/search/") { call, s ->
        val q = call.body<GlobalSearchRequest>().query.trim().lowercase()
        if (q.isEmpty()) return@authed ok(GlobalSearchResponse())
        val users = StubState.users.values.filter { it.id != s.userId }.mapNotNull { u ->
            val username = usernameOf(u)
            val kind = when {
                u.email.lowercase() == q -> "email"
                username?.lowercase()?.contains(q) == true -> "username"
                u.displayName.lowercase().contains(q) -> "name"
                else -> return@mapNotNull null
            }
            GlobalSearchUserDTO(u.id, u.displayName, username, profiles[u.id]?.avatarId, kind)
        }
        val channels = chans.values.filter { !it.archived &&
            (it.displayName.lowercase().contains(q) || it.description?.lowercase()?.contains(q) == true) }
            .map { GlobalSearchChannelDTO(it.id, it.displayName, it.description.orEmpty(), it.kind) }
        ok(GlobalSearchResponse(users, channels))
    }
}
