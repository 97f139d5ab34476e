/*
 * STAND-IN (backend replacement, see StubBackend.kt): the server's in-memory records shared by every
 * area (accounts, devices, sessions), the bearer check, TOTP, and the v1/ws realtime hub.
 */
package io.dortanor.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

val wire = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

fun newId(): String = UUID.randomUUID().toString()
fun now(): String = Instant.now().toString()
fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

class User(val id: String, var email: String, var displayName: String, var passwordHash: String) {
    var role = "user"
    var recoveryPassphraseHash: String? = null
    var duressPin: String? = null
    var totpSecret: String? = null
    var totpEnabled = false
    val backupCodes = mutableListOf<String>()
    val fields = ConcurrentHashMap<String, Any?>()
}

class Device(val id: String, val userId: String, val platform: String, val displayName: String,
             val publicIdentity: String, val publicEncryptionKey: String?, val attestationOk: Boolean) {
    var pushToken: String? = null
    var revoked = false
    val createdAt: String = now()
    var lastSeenAt: String = createdAt
}

class Session(val userId: String, val deviceId: String?, val access: String, val refresh: String,
              val accessExpires: Instant, val refreshExpires: Instant)

object StubState {
    val users = ConcurrentHashMap<String, User>()
    val devices = ConcurrentHashMap<String, Device>()
    val byAccess = ConcurrentHashMap<String, Session>()
    val byRefresh = ConcurrentHashMap<String, Session>()
    /** How long an access token lives; a test may shorten it to exercise the refresh. */
    @Volatile var accessTtlSeconds = 900L
    private val sockets = ConcurrentHashMap<String, CopyOnWriteArrayList<WebSocket>>()
    private val random = SecureRandom()

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), true) }

    fun token(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun newSession(user: User, deviceId: String?): Session {
        val s = Session(user.id, deviceId, token(), token(),
            Instant.now().plusSeconds(accessTtlSeconds), Instant.now().plusSeconds(30L * 86400))
        byAccess[s.access] = s; byRefresh[s.refresh] = s
        return s
    }

    fun endSession(s: Session) { byAccess.remove(s.access); byRefresh.remove(s.refresh) }

    /** The session of a bearer token that is known and not expired, on a device not revoked. */
    fun session(bearer: String?): Session? {
        val s = byAccess[bearer ?: return null] ?: return null
        if (s.accessExpires.isBefore(Instant.now())) return null
        if (s.deviceId != null && devices[s.deviceId]?.revoked == true) return null
        return s
    }

    // ---- realtime hub: each user's open v1/ws sockets ----
    fun socketFor(userId: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.getOrPut(userId) { CopyOnWriteArrayList() } += webSocket
            webSocket.send("""{"type":"welcome","user_id":"$userId"}""")
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { drop(userId, webSocket); webSocket.close(code, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { drop(userId, webSocket) }
    })

    private fun drop(userId: String, ws: WebSocket) { sockets[userId]?.remove(ws) }

    /** Sends one realtime event `{type, conversation_id?, user_id?, cause?, data?}` to each socket of [userId]. */
    fun push(userId: String, type: String, conversationId: String? = null, data: JsonObject? = null, fromUserId: String? = null, cause: String? = null) {
        val fields = buildList {
            add("\"type\":\"$type\"")
            conversationId?.let { add("\"conversation_id\":\"$it\"") }
            fromUserId?.let { add("\"user_id\":\"$it\"") }
            cause?.let { add("\"cause\":\"$it\"") }
            data?.let { add("\"data\":$it") }
        }
        val text = fields.joinToString(",", "{", "}")
        sockets[userId]?.forEach { it.send(text) }
    }

    fun connected(userId: String): Boolean = !sockets[userId].isNullOrEmpty()
}

/** RFC 6238 TOTP (HMAC-SHA1, 30 s, 6 digits) over a Base32 secret. */
object Totp {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun newSecret(): String = (1..32).map { ALPHABET[SecureRandom().nextInt(32)] }.joinToString("")

    fun code(secret: String, epochSeconds: Long = Instant.now().epochSecond): String {
        var buffer = 0; var bits = 0
        val key = mutableListOf<Byte>()
        for (c in secret.uppercase().filter { it in ALPHABET }) {
            buffer = (buffer shl 5) or ALPHABET.indexOf(c); bits += 5
            if (bits >= 8) { key += (buffer shr (bits - 8) and 0xff).toByte(); bits -= 8 }
        }
        val counter = java.nio.ByteBuffer.allocate(8).putLong(epochSeconds / 30).array()
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
        val h = mac.doFinal(counter)
        val o = h[h.size - 1].toInt() and 0x0f
        val v = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return "%06d".format(v % 1_000_000)
    }

    /** Accepts the code of this 30 s step or of the one before or after. */
    fun verify(secret: String, code: String): Boolean {
        val t = Instant.now().epochSecond
        return (-1..1).any { code(secret, t + it * 30) == code.trim() }
    }
}
