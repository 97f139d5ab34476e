/*
 * Test helpers for a second client and the app under test. Peer logs in as a separate device with
 * its own X25519 key and opens a websocket whose events pile up in a queue. Tests take events out
 * of that queue by type. Peer seals outgoing text for the conversation's device keys plus the
 * escrow key, and decrypts incoming messages with its own key. All backend calls go through
 * http(), which throws IllegalStateException on any non-2xx answer. signInLive and waitUntil cover
 * the app's own side: a live session, and polling with the main looper idled.
 */
package io.dortanor.app

import android.util.Base64
import io.dortanor.app.crypto.MessageCrypto
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.CreateConversationRequest
import io.dortanor.app.net.EscrowKeyResponse
import io.dortanor.app.net.ListDeviceKeysResponse
import io.dortanor.app.net.ListMessagesResponse
import io.dortanor.app.net.LoginDevice
import io.dortanor.app.net.LoginRequest
import io.dortanor.app.net.MessageDTO
import io.dortanor.app.net.LoginResponse
import io.dortanor.app.net.RealtimeClient
import io.dortanor.app.net.SendMessageRequest
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Unknown response fields are ignored, and null values are left out when encoding.
 */
private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

/**
 * The other person on a device of their own, acting over HTTP as a second client would (sealing real
 * ciphertext for every device) and listening on their realtime socket.
 */
class Peer(val acc: Account) {
    /**
     * A fresh key pair for each Peer. Its public half is registered at login and its private half
     * decrypts in read().
     */
    private val key = X25519PrivateKeyParameters(java.security.SecureRandom())
    private val b64 = { b: ByteArray -> Base64.encodeToString(b, Base64.NO_WRAP) }
    /**
     * Properties initialize in declaration order. Login runs first so ws has a token, and events
     * exists before the listener can fire.
     */
    val login: LoginResponse = json.decodeFromString(http("POST", "/v1/auth/login", json.encodeToString(LoginRequest(acc.email, acc.password,
        device = LoginDevice("android", "Peer", b64(ByteArray(65)), b64(key.generatePublicKey().encoded))))))
    val userId get() = login.userId
    private val events = ConcurrentLinkedQueue<JsonObject>()
    private val ws: WebSocket = httpClient.newWebSocket(
        Request.Builder().url(base.replaceFirst("http", "ws") + "/v1/ws").header("Authorization", "Bearer ${login.accessToken}").build(),
        object : WebSocketListener() {
            // Runs on OkHttp's socket thread, which is why the queue is concurrent.
            override fun onMessage(webSocket: WebSocket, text: String) { events += Json.parseToJsonElement(text).jsonObject }
        },
    )

    /**
     * Construction blocks until the server's welcome event arrives, or throws after 15 seconds.
     */
    init { await("welcome") }

    fun call(method: String, path: String, body: String? = null): String = http(method, path, body, login.accessToken)

    /** The first realtime event of [type] not yet taken (others stay for later). */
    fun await(type: String, seconds: Long = 15): JsonObject {
        // Scans the queue every 20 ms. It removes only the first match, and error() throws
        // IllegalStateException on timeout.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            events.firstOrNull { it["type"]?.jsonPrimitive?.content == type }?.let { events.remove(it); return it }
            Thread.sleep(20)
        }
        error("no $type event")
    }

    fun close() = ws.close(1000, null)

    /**
     * Creates a direct conversation with [other], named "Chat".
     */
    fun direct(other: String): ConversationDTO = json.decodeFromString(
        call("POST", "/v1/conversations/", json.encodeToString(CreateConversationRequest("Chat", "direct", listOf(other)))))

    /** Sends [text] sealed for every device of the conversation (or only device [only]). */
    fun send(convId: String, text: String, only: String? = null) {
        // With [only] set, the message is sealed for that one device and no other.
        val keys = json.decodeFromString<ListDeviceKeysResponse>(call("GET", "/v1/conversations/$convId/device-keys")).devices
            .filter { only == null || it.deviceId == only }
            .map { MessageCrypto.Recipient(UUID.fromString(it.deviceId), Base64.decode(it.publicEncryptionKey, Base64.DEFAULT)) }
        // The escrow public key is fetched again on each send.
        val escrow = Base64.decode(json.decodeFromString<EscrowKeyResponse>(call("GET", "/v1/crypto/escrow-pubkey")).publicKey, Base64.DEFAULT)
        val sealed = MessageCrypto.encrypt(text.toByteArray(), keys, escrow)
        call("POST", "/v1/conversations/$convId/messages",
            json.encodeToString(SendMessageRequest(b64(sealed.body), b64(sealed.wraps), b64(ByteArray(64)), "text/plain")))
    }

    fun messages(convId: String): ListMessagesResponse = json.decodeFromString(call("GET", "/v1/conversations/$convId/messages"))

    /** The conversation as this peer's device reads it, oldest first: each message with its decrypted text. */
    fun read(convId: String): List<Pair<MessageDTO, String?>> = messages(convId).messages.reversed().map { m ->
        m to m.ciphertext?.let { ct ->
            MessageCrypto.decryptForDevice(Base64.decode(ct, Base64.DEFAULT), Base64.decode(m.wrappedCek, Base64.DEFAULT),
                UUID.fromString(login.deviceId), key)?.let { String(it) }
        }
    }
}

private val httpClient = OkHttpClient()
private val base = BuildConfig.DORTANOR_BASE_URL.trimEnd('/')

/** One request to the backend replacement, as [token]'s session; the body of a 2xx answer. */
fun http(method: String, path: String, body: String? = null, token: String? = null): String {
    // Without a body, OkHttp refuses POST and similar methods, so they get an empty body; GET and
    // DELETE are sent without one.
    val rb = body?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET" || method == "DELETE") null else "".toRequestBody()
    val req = Request.Builder().url(base + path).method(method, rb)
    if (token != null) req.header("Authorization", "Bearer $token")
    httpClient.newCall(req.build()).execute().use { r ->
        val text = r.body?.string().orEmpty()
        // A 403 on a delete yields "DELETE /v1/…: 403 …", which is the shape tests match with ":
        // 403".
        check(r.isSuccessful) { "$method $path: ${r.code} $text" }
        return text
    }
}

/** Signs [acc] in on this device and waits until its realtime socket is open. */
fun signInLive(acc: Account) {
    // The socket is stopped before signIn and started after it, so it connects with the new
    // session.
    RealtimeClient.stop()
    signIn(acc)
    RealtimeClient.start()
    runBlocking { withTimeout(15_000) { RealtimeClient.events.first { it == RealtimeClient.Event.Welcome } } }
}

/**
 * Reads [key] from the event's "data" object when there is one, otherwise from the top level. A
 * missing key throws.
 */
fun JsonObject.str(key: String): String = (this["data"]?.jsonObject ?: this)[key]!!.jsonPrimitive.content

/** Polls [cond] for up to [seconds], idling the main looper in between. */
fun waitUntil(what: String, seconds: Long = 15, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    // The condition is tested before the deadline, so one that already holds returns at once.
    // Idling the main looper lets posted UI work run between checks.
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
}
