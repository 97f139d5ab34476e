package io.dortanor.app.auth

import android.content.Context
import io.dortanor.app.crypto.IdentityKeys
import io.dortanor.app.crypto.MessageCrypto
import io.dortanor.app.net.DeviceLinkExtraWrapEntry
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.PutDeviceLinkExtraWrapsRequest
import io.dortanor.app.storage.SessionStore
import java.util.UUID

/**
 * After a new device is approved, the approving device walks every
 * conversation, recovers each message's CEK from its existing wrapped_cek
 * and produces a wrap keyed for the new device. The wraps are uploaded
 * in batches.
 */
object DeviceLinkBackfill {

    /**
     * Snapshot handed to onProgress and returned from run. Every early exit sets done to true and
     * a non-null error. A normal finish sets done with error null. wrapsUploaded sums the server's
     * reported inserted counts, not the number of wraps sent.
     */
    data class Progress(
        val conversationsTotal: Int,
        val conversationsDone: Int,
        val wrapsUploaded: Int,
        val done: Boolean,
        val error: String? = null,
    )

    /**
     * Walk all of this device's conversations, and upload extra wraps
     * keyed for [targetDeviceId] (whose public X25519 key is
     * [targetPublicKey]).
     */
    suspend fun run(
        context: Context,
        targetDeviceId: String,
        targetPublicKey: ByteArray,
        onProgress: (Progress) -> Unit = {},
    ): Progress {
        val api = NetworkModule.api
        // A missing session and a session without a deviceId both end with the same "no session"
        // result, which is reported through onProgress before being returned.
        val session = SessionStore.get(context).load()
            ?: return Progress(0, 0, 0, done = true, error = "no session").also(onProgress)
        val myDeviceId = session.deviceId ?: return Progress(
            0, 0, 0, done = true, error = "no session",
        ).also(onProgress)
        // The device id must parse as a UUID because recoverCekForDevice matches wraps by UUID. If
        // it does not parse, the run stops before any network call.
        val myDeviceUuid = runCatching { UUID.fromString(myDeviceId) }.getOrElse {
            return Progress(0, 0, 0, done = true, error = "bad device id").also(onProgress)
        }
        val myPrivate = IdentityKeys.privateKey(context)

        // If the conversation list cannot be fetched, the run aborts with all counts at zero,
        // because the total is not known yet.
        val convs = try {
            api.listConversations().conversations
        } catch (t: Throwable) {
            return Progress(0, 0, 0, done = true, error = t.message ?: "list convs failed")
                .also(onProgress)
        }

        var convsDone = 0
        var wrapsUploaded = 0
        // The first callback carries the conversation total before any work, so a UI can size its
        // progress display.
        var progress = Progress(convs.size, convsDone, wrapsUploaded, done = false)
        onProgress(progress)

        for (cv in convs) {
            // Paginate messages of this conversation.
            var cursor: String? = null
            // The buffer is scoped to one conversation and flushed at BATCH_SIZE and again after
            // the last page. Because of this, one upload request never mixes messages from two
            // conversations.
            val extraWraps = mutableListOf<DeviceLinkExtraWrapEntry>()
            while (true) {
                val page = try {
                    // The first request has a null cursor. Each later request passes the sentAt of
                    // the previous page's last message as before.
                    api.listMessages(cv.id, before = cursor, limit = PAGE_SIZE)
                } catch (t: Throwable) {
                    return Progress(
                        conversationsTotal = progress.conversationsTotal,
                        conversationsDone = convsDone,
                        wrapsUploaded = wrapsUploaded,
                        done = true, error = t.message ?: "fetch messages failed",
                    ).also(onProgress)
                }
                // This check must stay ahead of page.messages.last() below, which would throw on
                // an empty list.
                if (page.messages.isEmpty()) break
                for (entry in page.messages) {
                    // A message is skipped without counting if it has no wrapped_cek, its Base64
                    // fails to decode, or it has no wrap this device can open.
                    val wrappedB64 = entry.wrappedCek ?: continue
                    val wrappedBytes = runCatching {
                        android.util.Base64.decode(wrappedB64, android.util.Base64.DEFAULT)
                    }.getOrNull() ?: continue
                    val cek = MessageCrypto.recoverCekForDevice(
                        wraps = wrappedBytes,
                        myDeviceId = myDeviceUuid,
                        myPrivateKey = myPrivate,
                    ) ?: continue
                    val (ephPub, wrapNonce, wrappedCek) = MessageCrypto.wrapCekForRecipient(
                        cek = cek, recipientPub = targetPublicKey,
                    )
                    extraWraps.add(
                        DeviceLinkExtraWrapEntry(
                            entry.id,
                            android.util.Base64.encodeToString(
                                ephPub, android.util.Base64.NO_WRAP,
                            ),
                            android.util.Base64.encodeToString(
                                wrapNonce, android.util.Base64.NO_WRAP,
                            ),
                            android.util.Base64.encodeToString(
                                wrappedCek, android.util.Base64.NO_WRAP,
                            ),
                        ),
                    )
                    // Example: a conversation yielding 450 wraps uploads 200, then 200 inside this
                    // loop, then the remaining 50 after paging ends. toList() copies the buffer,
                    // so the later clear() cannot alter a request already sent.
                    if (extraWraps.size >= BATCH_SIZE) {
                        try {
                            val resp = api.putDeviceLinkExtraWraps(
                                PutDeviceLinkExtraWrapsRequest(
                                    targetDeviceId = targetDeviceId,
                                    wraps = extraWraps.toList(),
                                ),
                            )
                            wrapsUploaded += resp.inserted
                            progress = progress.copy(wrapsUploaded = wrapsUploaded)
                            onProgress(progress)
                        } catch (t: Throwable) {
                            // On an upload failure the partial counts are returned.
                            // conversationsDone excludes the conversation in progress.
                            return Progress(
                                conversationsTotal = progress.conversationsTotal,
                                conversationsDone = convsDone,
                                wrapsUploaded = wrapsUploaded,
                                done = true, error = t.message ?: "upload wraps failed",
                            ).also(onProgress)
                        }
                        extraWraps.clear()
                    }
                }
                // A page shorter than PAGE_SIZE is treated as the last page. A full last page
                // costs one extra request, which returns empty and stops the loop above.
                cursor = page.messages.last().sentAt
                if (page.messages.size < PAGE_SIZE) break
            }

            if (extraWraps.isNotEmpty()) {
                try {
                    val resp = api.putDeviceLinkExtraWraps(
                        PutDeviceLinkExtraWrapsRequest(
                            targetDeviceId = targetDeviceId,
                            wraps = extraWraps.toList(),
                        ),
                    )
                    wrapsUploaded += resp.inserted
                    // No callback fires here. The wrap count appears in the update sent after
                    // convsDone is incremented below.
                    progress = progress.copy(wrapsUploaded = wrapsUploaded)
                } catch (t: Throwable) {
                    return Progress(
                        conversationsTotal = progress.conversationsTotal,
                        conversationsDone = convsDone,
                        wrapsUploaded = wrapsUploaded,
                        done = true, error = t.message ?: "upload wraps failed",
                    ).also(onProgress)
                }
            }

            // A conversation counts as done only after its remaining wraps are uploaded.
            convsDone += 1
            progress = progress.copy(conversationsDone = convsDone)
            onProgress(progress)
        }

        return progress.copy(done = true).also(onProgress)
    }

    private const val PAGE_SIZE = 100
    private const val BATCH_SIZE = 200
}
