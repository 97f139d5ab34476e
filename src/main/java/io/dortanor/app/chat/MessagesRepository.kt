package io.dortanor.app.chat

import android.content.Context
import android.util.Base64
import android.util.Log

import io.dortanor.app.crypto.AttachmentFilenameRegistry
import io.dortanor.app.crypto.AttachmentKeyRegistry
import io.dortanor.app.crypto.DeviceKey
import io.dortanor.app.crypto.EnvelopeAttachment
import io.dortanor.app.crypto.EnvelopeCodec
import io.dortanor.app.crypto.IdentityKeys
import io.dortanor.app.crypto.MessageCrypto
import io.dortanor.app.crypto.MessageEnvelope
import io.dortanor.app.crypto.RestoredIdentityKeys
import io.dortanor.app.net.AckRequest
import io.dortanor.app.net.DortanorApi
import io.dortanor.app.net.EditMessageRequest
import io.dortanor.app.net.ForwardMessageRequest
import io.dortanor.app.net.MarkReadRequest
import io.dortanor.app.net.MessageDTO
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.ReactionRequest
import io.dortanor.app.net.ScheduleMessageRequest
import io.dortanor.app.net.ScheduledMessageDTO
import io.dortanor.app.net.SendMessageRequest
import io.dortanor.app.storage.SessionStore

import java.util.UUID

import kotlin.text.Charsets

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

class MessagesRepository(private val context: Context) {
    private val api: DortanorApi = NetworkModule.api

    @Volatile private var cachedDeviceId: UUID? = null
    @Volatile private var cachedPriv: X25519PrivateKeyParameters? = null

    /**
     * Send a text message. If [attachmentKeys] is non-empty, the body is
     * encoded as a [MessageEnvelope] carrying the per-attachment keys; the
     * resulting JSON string is what gets encrypted as the message body.
     * Receivers recover the keys via [decodePlaintext] and stash them in
     * [AttachmentKeyRegistry].
     *
     * Text-only messages (no attachments) keep the caller's `contentType`
     * and are sent as UTF-8.
     */
    suspend fun send(
        conversationId: String,
        text: String,
        contentType: String = "text/plain",
        attachmentIds: List<String> = emptyList(),
        attachmentKeys: List<Pair<String, ByteArray>> = emptyList(),
        // Optional reply target.
        replyToMessageId: String? = null
    ): MessageDTO {
        val (plaintext, ct) = plaintextFor(text, attachmentKeys, contentType)
        val (ciphertext, wrappedCek) = encryptForConversationBytes(conversationId, plaintext)
        val senderSig = DeviceKey.signSha256(ciphertext + wrappedCek)
        return api.sendMessage(
            conversationId,
            SendMessageRequest(
                ciphertext = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
                wrappedCek = Base64.encodeToString(wrappedCek, Base64.NO_WRAP),
                senderSig = Base64.encodeToString(senderSig, Base64.NO_WRAP),
                contentType = ct,
                attachmentIds = attachmentIds,
                replyToMessageId = replyToMessageId
            )
        )
    }

    /**
     * Edit an *existing* message. The ciphertext is re-encrypted under
     * the conversation's fan-out scheme exactly like Send (same Recipient
     * & escrow-pubkey handling) so the recipient's [decodePlaintext] can
     * decrypt it the same way.
     *
     * Attachments: if the original message had attachments, the caller is
     * responsible for re-passing the same list. The new body is sealed
     * into a [MessageEnvelope] when any of [attachmentIds] has a known key.
     */
    suspend fun edit(
        conversationId: String,
        messageId: String,
        newText: String,
        contentType: String = "text/plain",
        attachmentIds: List<String> = emptyList()
    ): MessageDTO {
        // Mirror send(): if attachment keys are available wrap the body in a
        // MessageEnvelope so the recipient can decrypt the attachment keys.
        // We pull each attachment's key from AttachmentKeyRegistry — the
        // caller is responsible for keeping those keys warm (i.e. not having
        // cleared the registry).
        val keys = attachmentIds.mapNotNull { id ->
            AttachmentKeyRegistry.get(id)?.let { id to it }
        }
        val (plaintext, ct) = plaintextFor(newText, keys, contentType)
        val (ciphertext, wrappedCek) = encryptForConversationBytes(conversationId, plaintext)
        val senderSig = DeviceKey.signSha256(ciphertext + wrappedCek)
        return api.editMessage(
            conversationId,
            messageId,
            EditMessageRequest(
                ciphertext = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
                wrappedCek = Base64.encodeToString(wrappedCek, Base64.NO_WRAP),
                senderSig = Base64.encodeToString(senderSig, Base64.NO_WRAP),
                contentType = ct
            )
        )
    }

    /**
     * Forward an existing message. The caller decrypts the source in
     * the UI and passes [forwardedPlaintext] (and any attachment ids whose
     * keys are needed to re-seal an envelope, via [attachmentIds]); we then
     * re-encrypt against the destination conversation's fan-out set so each
     * destination device can decrypt independently.
     *
     * [doNotForward] is passed along with the request.
     */
    suspend fun forward(
        sourceConversationId: String,
        sourceMessageId: String,
        destConversationId: String,
        forwardedPlaintext: String,
        contentType: String = "text/plain",
        doNotForward: Boolean = false,
        attachmentIds: List<String> = emptyList()
    ): MessageDTO {
        val keys = attachmentIds.mapNotNull { id ->
            AttachmentKeyRegistry.get(id)?.let { id to it }
        }
        val (plaintext, ct) = plaintextFor(forwardedPlaintext, keys, contentType)
        val (ciphertext, wrappedCek) =
            encryptForConversationBytes(destConversationId, plaintext)
        val senderSig = DeviceKey.signSha256(ciphertext + wrappedCek)
        return api.forwardMessage(
            destConversationId,
            ForwardMessageRequest(
                sourceMessageId = sourceMessageId,
                destConversationId = destConversationId,
                ciphertext = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
                wrappedCek = Base64.encodeToString(wrappedCek, Base64.NO_WRAP),
                senderSig = Base64.encodeToString(senderSig, Base64.NO_WRAP),
                contentType = ct,
                doNotForward = doNotForward
            )
        )
    }

    /**
     * Delete a message. [permanent] defaults to false; it is passed to the
     * server as-is.
     */
    suspend fun deleteMessage(
        conversationId: String,
        messageId: String,
        permanent: Boolean = false
    ) {
        api.deleteMessage(conversationId, messageId, permanent)
    }

    /**
     * Add an emoji reaction to [messageId].
     */
    suspend fun addReaction(conversationId: String, messageId: String, emoji: String) {
        api.addReaction(conversationId, messageId, ReactionRequest(emoji))
    }

    /**
     * Remove my own reaction.
     */
    suspend fun removeReaction(conversationId: String, messageId: String, emoji: String) {
        api.removeReaction(conversationId, messageId, emoji)
    }

    /**
     * Publish an ephemeral typing indicator for [conversationId].
     * The caller is expected to debounce.
     */
    suspend fun publishTyping(conversationId: String) {
        api.publishTyping(conversationId)
    }

    /**
     * Build the wire bytes for [text] + optional [attachmentKeys]. Returns
     * the plaintext to encrypt and the contentType to advertise. If
     * [attachmentKeys] is empty, ct = the caller-provided [fallbackContentType].
     */
    private fun plaintextFor(
        text: String,
        attachmentKeys: List<Pair<String, ByteArray>>,
        fallbackContentType: String
    ): Pair<ByteArray, String> {
        if (attachmentKeys.isEmpty()) {
            val bytes = if (text.isEmpty()) byteArrayOf(0) else text.toByteArray(Charsets.UTF_8)
            return bytes to fallbackContentType
        }
        // Build a structured envelope. The body string is JSON; the
        // plaintext bytes are that JSON string in UTF-8.
        val env = MessageEnvelope(
            1,
            text = text,
            att = attachmentKeys.map { (id, key) ->
                EnvelopeAttachment(
                    id = id,
                    keyB64 = Base64.encodeToString(key, Base64.NO_WRAP)
                )
            }
        )
        val json = EnvelopeCodec.encode(env)
        val bytes = json.toByteArray(Charsets.UTF_8)
        return bytes to "application/x-dortanor-envelope+json"
    }

    /**
     * Fan out to every device key listed for the conversation. We also seal
     * a wrap under the escrow public key. Failures to fetch the escrow
     * pubkey are logged but don't block the send.
     */
    private suspend fun encryptForConversationBytes(
        conversationId: String,
        plaintext: ByteArray
    ): Pair<ByteArray, ByteArray> {
        // A failed device list fails the send: a message sealed for no device could not be read.
        val devices = api.listConversationDeviceKeys(conversationId).devices
        val recipients = devices.mapNotNull { d ->
            val pub = runCatching { Base64.decode(d.publicEncryptionKey, Base64.DEFAULT) }.getOrNull()
                ?: return@mapNotNull null
            val id = runCatching { UUID.fromString(d.deviceId) }.getOrNull() ?: return@mapNotNull null
            if (pub.size != 32) null else MessageCrypto.Recipient(id, pub)
        }
        val escrowPub = escrowPublicKey()
        val sealed = MessageCrypto.encrypt(plaintext, recipients, escrowPub)
        return sealed.body to sealed.wraps
    }

    /** Encrypt a single UTF-8 String for the conversation. */
    private suspend fun encryptForConversation(
        conversationId: String,
        text: String
    ): Pair<ByteArray, ByteArray> {
        val plaintext = if (text.isEmpty()) byteArrayOf(0) else text.toByteArray(Charsets.UTF_8)
        return encryptForConversationBytes(conversationId, plaintext)
    }

    suspend fun listRecent(conversationId: String, limit: Int = 50): List<MessageDTO> =
        api.listMessages(conversationId, before = null, limit = limit).messages

    /**
     * Load up to [limit] messages older than [beforeRfc3339]. Used when the
     * user scrolls to the top of a loaded window.
     */
    suspend fun listBefore(conversationId: String, beforeRfc3339: String?, limit: Int = 50): List<MessageDTO> =
        api.listMessages(conversationId, before = beforeRfc3339, limit = limit).messages

    suspend fun syncPending(): List<MessageDTO> = api.syncPending().messages

    suspend fun ack(messageIds: List<String>): Long {
        if (messageIds.isEmpty()) return 0
        return api.syncAck(AckRequest(messageIds)).acked
    }

    /**
     * Stamp receipt as "read" for the messages that just became
     * visible. Returns the count the server reports as updated. Safe to
     * call with an empty list — no HTTP round trip happens in that case.
     */
    suspend fun markRead(messageIds: List<String>): Long {
        if (messageIds.isEmpty()) return 0
        return api.markRead(MarkReadRequest(messageIds)).markedRead
    }

    /**
     * Decrypt the body of [message]. The phone's own device envelope is the
     * first one we try, then the restored identity keys, then [extraWrap].
     * Returns null if none of them decrypts the message.
     */
    fun decodePlaintext(message: MessageDTO): String? {
        // Client-side local-echo path: the sender's device stashed
        // plaintext under its local id at send time. If the stashed text is
        // absent an empty string is returned.
        if (LocalEchoStore.isLocalId(message.id)) {
            return LocalEchoStore.get(message.id).orEmpty()
        }
        val ct = message.ciphertext ?: return null
        val wrappedCekB64 = message.wrappedCek ?: return null
        val body = runCatching { Base64.decode(ct, Base64.DEFAULT) }.getOrNull() ?: return null
        val wrappedCek = runCatching { Base64.decode(wrappedCekB64, Base64.DEFAULT) }.getOrNull() ?: return null
        // Cache the device id + private key after the first decrypt so
        // repeated calls skip the session and key-store lookups.
        val myDevice = cachedDeviceId ?: myDeviceId()?.also { cachedDeviceId = it } ?: return null
        val myPriv = cachedPriv ?: IdentityKeys.privateKey(context).also { cachedPriv = it }
        // First try the live key. If that fails, fall back to the restored
        // identity keys.
        var plaintext = MessageCrypto.decryptForDevice(body, wrappedCek, myDevice, myPriv)
        if (plaintext == null) {
            val restored = RestoredIdentityKeys.load(context)
            if (restored != null) {
                val (recoveryDevice, recoveryPriv) = restored
                plaintext = MessageCrypto.decryptForDevice(body, wrappedCek, recoveryDevice, recoveryPriv)
            }
        }
        if (plaintext == null) {
            val eph = message.extraWrap
            if (eph != null) {
                val ephPub = runCatching { Base64.decode(eph.ephemeralPub, Base64.DEFAULT) }.getOrNull()
                val nonce = runCatching { Base64.decode(eph.wrapNonce, Base64.DEFAULT) }.getOrNull()
                val wc = runCatching { Base64.decode(eph.wrappedCek, Base64.DEFAULT) }.getOrNull()
                if (ephPub != null && nonce != null && wc != null) {
                    plaintext = MessageCrypto.decryptWithExtraWrap(body, ephPub, nonce, wc, myPriv)
                }
            }
        }
        if (plaintext == null) {
            // Historical fallback: a sentinel all-zero wrapped_cek means the
            // body is plain UTF-8.
            val isZeroSentinel = wrappedCek.size == 32 && wrappedCek.all { it == 0.toByte() }
            if (isZeroSentinel) return runCatching { String(body, Charsets.UTF_8) }.getOrNull()
            else return null
        }
        val bytes = plaintext
        if (bytes.size == 1 && bytes[0] == 0.toByte()) return ""
        val raw = runCatching { String(bytes, Charsets.UTF_8) }.getOrNull() ?: return null
        // Peek at the contentType. If it's the envelope marker, parse
        // and stash per-attachment keys in AttachmentKeyRegistry; return
        // the user-visible text. Otherwise return the raw string verbatim.
        if (message.contentType != "application/x-dortanor-envelope+json") return raw
        val env = EnvelopeCodec.decode(raw) ?: return raw
        env.att.forEach { a ->
            val keyBytes = runCatching {
                Base64.decode(a.keyB64, Base64.DEFAULT)
            }.getOrNull()
            if (keyBytes != null && keyBytes.size == 32) {
                AttachmentKeyRegistry.put(a.id, keyBytes)
            }
            // Stash the filename alongside the key.
            AttachmentFilenameRegistry.put(a.id, a.name)
        }
        return env.text
    }

    /**
     * Cached across calls. Fetched from the server on first send. If the
     * fetch fails, a zeroed 32-byte key is returned and nothing is cached.
     */
    @Volatile private var cachedEscrow: ByteArray? = null

    private suspend fun escrowPublicKey(): ByteArray {
        cachedEscrow?.let { return it }
        return runCatching {
            val r = api.getEscrowPublicKey()
            val raw = Base64.decode(r.publicKey, Base64.DEFAULT)
            require(raw.size == 32) { "escrow pubkey must be 32 bytes" }
            cachedEscrow = raw
            raw
        }.onFailure {
            Log.w("MessagesRepository", "escrow pubkey fetch failed: ${it.message}")
        }.getOrDefault(ByteArray(32))
    }

    private fun myDeviceId(): UUID? {
        val session = SessionStore.get(context).load() ?: return null
        val deviceId = session.deviceId ?: return null
        return runCatching { UUID.fromString(deviceId) }.getOrNull()
    }

    // ----------- Scheduled messages ------------

    /**
     * Schedule a text message. Mirrors [send] but the row is held server-
     * side until [scheduledForRfc3339].
     */
    suspend fun schedule(
        conversationId: String,
        text: String,
        scheduledForRfc3339: String,
        contentType: String = "text/plain",
        replyToMessageId: String? = null
    ): ScheduledMessageDTO {
        val (plaintext, ct) = plaintextFor(text, emptyList(), contentType)
        val (ciphertext, wrappedCek) = encryptForConversationBytes(conversationId, plaintext)
        val senderSig = DeviceKey.signSha256(ciphertext + wrappedCek)
        return api.scheduleMessage(
            conversationId,
            ScheduleMessageRequest(
                ciphertext = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
                wrappedCek = Base64.encodeToString(wrappedCek, Base64.NO_WRAP),
                senderSig = Base64.encodeToString(senderSig, Base64.NO_WRAP),
                contentType = ct,
                replyToMessageId = replyToMessageId,
                scheduledFor = scheduledForRfc3339
            )
        )
    }

    suspend fun listScheduled(conversationId: String): List<ScheduledMessageDTO> =
        api.listScheduledMessages(conversationId).scheduled

    suspend fun cancelScheduled(scheduledId: String): ScheduledMessageDTO =
        api.cancelScheduledMessage(scheduledId)

    /**
     * Decrypt a scheduled row's body so the UI can render it. Reuses
     * [decodePlaintext] by wrapping the DTO into a MessageDTO. Returns null
     * if it can't be decrypted.
     */
    fun decodeScheduledPlaintext(s: ScheduledMessageDTO): String? = decodePlaintext(
        MessageDTO(
            id = s.id,
            conversationId = s.conversationId,
            senderUserId = s.senderUserId,
            senderDeviceId = s.senderDeviceId,
            ciphertext = s.ciphertext,
            wrappedCek = s.wrappedCek,
            senderSig = s.senderSig,
            contentType = s.contentType,
            sentAt = s.createdAt
        )
    )
}
