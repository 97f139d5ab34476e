package io.dortanor.app.chat

import android.content.Context
import android.util.Base64
import android.util.Log
import io.dortanor.app.crypto.ChannelCrypto
import io.dortanor.app.crypto.DeviceKey
import io.dortanor.app.crypto.IdentityKeys
import io.dortanor.app.crypto.RestoredIdentityKeys
import io.dortanor.app.crypto.SenderKeyCache
import io.dortanor.app.net.AddChannelAuthorRequest
import io.dortanor.app.net.ChannelAuthorDTO
import io.dortanor.app.net.ChannelDTO
import io.dortanor.app.net.ChannelDeviceWrapDTO
import io.dortanor.app.net.ChannelMessageDTO
import io.dortanor.app.net.ChannelPendingWrapDTO
import io.dortanor.app.net.ChannelSubscriberDTO
import io.dortanor.app.net.CreateChannelRequest
import io.dortanor.app.net.DortanorApi
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.PostChannelMessageRequest
import io.dortanor.app.net.PublishChannelSenderKeyRequest
import io.dortanor.app.net.PutChannelKeyWrapsRequest
import io.dortanor.app.storage.SessionStore

/**
 * Repository for channels.
 *
 * Org channels are encrypted: the per-channel sender key is wrapped onto our
 * own device pubkey so we can decrypt our own posts in this app, plus
 * onto the backend's escrow pubkey.
 *
 * All other channels post the plaintext bytes, signed with the device key.
 */
class ChannelRepository(private val context: Context) {

    private val api: DortanorApi = NetworkModule.api
    @Volatile private var cachedEscrow: ByteArray? = null

    // --- discovery & metadata -------------------------------------------

    suspend fun list(): List<ChannelDTO> = api.listChannels().channels

    suspend fun get(id: String): ChannelDTO = api.getChannel(id)

    suspend fun create(req: CreateChannelRequest): ChannelDTO = api.createChannel(req)

    suspend fun subscribe(channelId: String) { api.subscribeChannel(channelId) }

    suspend fun unsubscribe(channelId: String) { api.unsubscribeChannel(channelId) }

    suspend fun archive(channelId: String): ChannelDTO = api.archiveChannel(channelId)

    // --- authors --------------------------------------------------------

    suspend fun listAuthors(channelId: String): List<ChannelAuthorDTO> =
        api.listChannelAuthors(channelId).authors

    suspend fun listSubscribers(channelId: String): List<ChannelSubscriberDTO> =
        api.listChannelSubscribers(channelId).subscribers

    suspend fun addAuthor(channelId: String, userId: String, role: String? = null) {
        api.addChannelAuthor(channelId, AddChannelAuthorRequest(userId, role))
    }

    suspend fun removeAuthor(channelId: String, userId: String) {
        api.removeChannelAuthor(channelId, userId)
    }

    // --- posts ----------------------------------------------------------

    suspend fun listPosts(channelId: String, limit: Int = 50): List<DecodedPost> {
        val rows = api.listChannelMessages(channelId, before = null, limit = limit).messages
        // Reverses the page order before decoding. Each row is decoded in turn, so uncached org
        // keys may cost one envelope fetch per row.
        return rows.asReversed().map { decode(it) }
    }

    suspend fun listPostsBefore(channelId: String, beforeRfc3339: String, limit: Int = 50): List<DecodedPost> {
        val rows = api.listChannelMessages(channelId, before = beforeRfc3339, limit = limit).messages
        return rows.asReversed().map { decode(it) }
    }

    /**
     * Resolve and decrypt a stored post.
     *
     * The body on the wire is always base64-encoded:
     *   - without sender key id: raw plaintext bytes (base64'd)
     *   - with sender key id: sealed payload, base64'd
     *
     * Args:
     *   - msg: stored row.
     *
     * Returns:
     *   - DecodedPost with non-null `text` when decoding succeeded, null
     *     when the body can't be decoded or no key is available.
     */
    suspend fun decode(msg: ChannelMessageDTO): DecodedPost {
        // A malformed body yields a post with null text instead of throwing, so a single bad row
        // does not fail a whole page.
        val raw = try { Base64.decode(msg.body, Base64.DEFAULT) } catch (_: Throwable) {
            return DecodedPost(msg, null)
        }
        val skid = msg.senderKeyId
        if (skid.isNullOrBlank()) {
            // Unencrypted post — raw bytes are the text.
            val text = runCatching { String(raw, Charsets.UTF_8) }.getOrNull()
            return DecodedPost(msg, text)
        }
        // Org post — try cache, then envelope, then nothing.
        val key = SenderKeyCache.get(skid) ?: tryFetchAndCacheKey(msg.channelId, skid)
            ?: return DecodedPost(msg, null)
        // A null result from openBody means the sealed body could not be opened with this key; the
        // post keeps null text.
        val plaintext = ChannelCrypto.openBody(key, raw) ?: return DecodedPost(msg, null)
        val text = runCatching { String(plaintext, Charsets.UTF_8) }.getOrNull()
        return DecodedPost(msg, text)
    }

    /**
     * Fetch the channel's sender-key envelope and try to unwrap with the
     * local X25519 (or RestoredIdentityKeys) private key. On success,
     * cache the sender key keyed on its sender key id.
     *
     * Args:
     *   - channelId: channel to fetch envelope for.
     *   - expectedSenderKeyId: return null if the envelope's sender key id differs.
     *
     * Returns:
     *   - The unwrapped sender key, or null if envelope missing / unwrap failed / id mismatch.
     */
    suspend fun tryFetchAndCacheKey(channelId: String, expectedSenderKeyId: String? = null): ByteArray? {
        val resp = try { api.getChannelEnvelope(channelId) } catch (t: Throwable) {
            Log.d("ChannelRepo", "envelope fetch failed for $channelId: ${t.message}"); return null
        }
        val wrapBlob = try { Base64.decode(resp.wrapBlob, Base64.DEFAULT) } catch (_: Throwable) { return null }
        val myPriv = IdentityKeys.privateKey(context)
        var key = ChannelCrypto.unwrapSenderKey(wrapBlob, myPriv)
        if (key == null) {
            // Falls back to the restored identity's private key, the second element of the loaded
            // pair, when the current identity key cannot unwrap the envelope.
            RestoredIdentityKeys.load(context)?.let { keys ->
                key = ChannelCrypto.unwrapSenderKey(wrapBlob, keys.second)
            }
        }
        // Caches under the envelope's own sender key id, so a key for a newer or older id remains
        // reusable by later decodes.
        if (key != null) SenderKeyCache.put(resp.senderKeyId, key)
        // Returns the key only when the envelope's sender key id matches the expected one, or when
        // none was expected; a mismatching key was still cached by the line above.
        return if (resp.senderKeyId == expectedSenderKeyId || expectedSenderKeyId == null) key else null
    }

    /**
     * Rotate the per-channel sender key and publish the wrap envelope.
     *
     * The new key is wrapped under the escrow pubkey and under our own
     * device pubkey.
     *
     * Returns the updated ChannelDTO.
     */
    suspend fun publishFirstOrRotate(channelId: String, reason: String? = null): ChannelDTO {
        val sk = ChannelCrypto.newSenderKey()
        val escrowPub = escrowPublicKey()
        val escrowWrap = ChannelCrypto.wrapSenderKey(sk, escrowPub)

        // Our own device wrap toward the local identity key.
        val myDeviceId = SessionStore.get(context).load()?.deviceId
            ?: throw IllegalStateException("publishFirstOrRotate: no deviceId in session")
        val myUserId = SessionStore.get(context).load()?.userId
            ?: throw IllegalStateException("publishFirstOrRotate: no userId in session")
        val myPub = IdentityKeys.publicKey(context)
        val myWrap = ChannelCrypto.wrapSenderKey(sk, myPub)
        val deviceWraps = listOf(
            ChannelDeviceWrapDTO(
                userId = myUserId,
                deviceId = myDeviceId,
                wrapBlob = Base64.encodeToString(myWrap, Base64.NO_WRAP),
            ),
        )
        val req = PublishChannelSenderKeyRequest(
            escrowWrappedKey = Base64.encodeToString(escrowWrap, Base64.NO_WRAP),
            reason = reason,
            wraps = deviceWraps,
        )
        val resp = api.publishChannelSenderKey(channelId, req)
        // Cached under the id returned by the server, because the new key's id is only known after
        // publishing.
        SenderKeyCache.put(resp.senderKeyId, sk)
        // Also drain any pending wraps with the new sender key.
        runCatching { catchUpPendingWraps(channelId, sk) }
        // Re-fetched so the returned channel carries the new current sender key id.
        return api.getChannel(channelId)
    }

    /**
     * Drain pending device wraps using the supplied sender key.
     * Failures are logged, not thrown.
     */
    suspend fun catchUpPendingWraps(channelId: String, senderKey: ByteArray) {
        val pending = try { api.listChannelPendingWraps(channelId).pending }
        catch (t: Throwable) {
            Log.d("ChannelRepo", "pending fetch failed: ${t.message}"); emptyList()
        }
        // Returns early, with no upload call, when there is nothing pending or nothing could be
        // wrapped.
        if (pending.isEmpty()) return
        val wraps = pending.mapNotNull { wrapForPending(it, senderKey) }
        if (wraps.isEmpty()) return
        runCatching { api.putChannelKeyWraps(channelId, PutChannelKeyWrapsRequest(wraps)) }
            .onFailure { Log.w("ChannelRepo", "putKeyWraps failed: ${it.message}") }
    }

    private fun wrapForPending(p: ChannelPendingWrapDTO, senderKey: ByteArray): ChannelDeviceWrapDTO? {
        val pub = try { Base64.decode(p.publicKey, Base64.DEFAULT) } catch (_: Throwable) { return null }
        // Only 32-byte public keys are wrapped; undecodable or wrong-sized entries are dropped and
        // the rest are still uploaded.
        if (pub.size != 32) return null
        val sealed = ChannelCrypto.wrapSenderKey(senderKey, pub)
        return ChannelDeviceWrapDTO(p.userId, p.deviceId, Base64.encodeToString(sealed, Base64.NO_WRAP))
    }

    // --- post / encrypt -------------------------------------------------

    /**
     * Post a message to a channel. Org channels are encrypted under the
     * current sender key; all other kinds post plaintext.
     *
     * Args:
     *   - channelId: target channel.
     *   - text: plaintext to send (UTF-8).
     *   - contentType: content type of the post.
     *
     * Returns:
     *   - DecodedPost with `text` echoed back.
     *
     * Raises:
     *   - IllegalStateException if the org-channel key cannot be
     *     resolved (no current sender-key id or the envelope can't be unwrapped).
     */
    suspend fun post(channelId: String, text: String, contentType: String = "text/plain"): DecodedPost {
        // The channel is fetched on every post to read its kind and current sender key id.
        val ch = api.getChannel(channelId)
        val plaintext = if (text.isEmpty()) byteArrayOf(0) else text.toByteArray(Charsets.UTF_8)
        // Any kind other than "org", including an unrecognised one, is posted as plaintext.
        return if (ch.kind != "org") {
            postBroadcast(ch, plaintext, contentType, text)
        } else {
            postOrg(ch, plaintext, contentType, text)
        }
    }

    private suspend fun postBroadcast(
        ch: ChannelDTO,
        body: ByteArray,
        contentType: String,
        renderedText: String,
    ): DecodedPost {
        val sig = DeviceKey.signSha256(ChannelCrypto.postSigningInput(ch.id, body, null))
        val req = PostChannelMessageRequest(
            body = Base64.encodeToString(body, Base64.NO_WRAP),
            authorSig = Base64.encodeToString(sig, Base64.NO_WRAP),
            contentType,
        )
        val saved = api.postChannelMessage(ch.id, req)
        return DecodedPost(saved, renderedText)
    }

    private suspend fun postOrg(
        ch: ChannelDTO,
        plaintext: ByteArray,
        contentType: String,
        renderedText: String,
    ): DecodedPost {
        // An org channel with no current sender key cannot be posted to until publishFirstOrRotate
        // has run.
        val skid = ch.currentSenderKeyId
            ?: throw IllegalStateException("post: org channel has no current sender key \u2014 call publishFirstOrRotate first")
        var key = SenderKeyCache.get(skid)
        if (key == null) key = tryFetchAndCacheKey(ch.id, skid)
        if (key == null) {
            throw IllegalStateException("post: cannot decrypt our own sender-key envelope (pending wrap?)")
        }
        // Best-effort catch-up of pending device wraps.
        runCatching { catchUpPendingWraps(ch.id, key) }

        val sealed = ChannelCrypto.sealBody(key, plaintext)
        // Signs the sealed bytes rather than the plaintext, together with the channel id and
        // sender key id; broadcast posts pass null as the key id instead.
        val sig = DeviceKey.signSha256(ChannelCrypto.postSigningInput(ch.id, sealed, skid))
        val req = PostChannelMessageRequest(
            body = Base64.encodeToString(sealed, Base64.NO_WRAP),
            authorSig = Base64.encodeToString(sig, Base64.NO_WRAP),
            contentType,
        )
        val saved = api.postChannelMessage(ch.id, req)
        return DecodedPost(saved, renderedText)
    }

    // --- helpers --------------------------------------------------------

    private suspend fun escrowPublicKey(): ByteArray {
        // The escrow key is fetched once and then kept for this repository's lifetime. Two
        // concurrent first calls may each fetch, and @Volatile makes the stored array visible
        // across threads.
        cachedEscrow?.let { return it }
        val resp = api.getEscrowPublicKey()
        val raw = Base64.decode(resp.publicKey, Base64.DEFAULT)
        // A wrongly sized key throws IllegalArgumentException and is not cached, so the next call
        // fetches again.
        require(raw.size == 32) { "escrow pubkey must be 32 bytes" }
        cachedEscrow = raw
        return raw
    }

    /**
     * A null text means the body could not be decoded or no key was available.
     */
    data class DecodedPost(
        val msg: ChannelMessageDTO,
        val text: String?,
    )
}
