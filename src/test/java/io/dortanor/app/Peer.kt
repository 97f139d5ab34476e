package io.dortanor.app

import io.dortanor.app.net.LoginRequest
import io.dortanor.app.net.LoginResponse
import io.dortanor.app.net.RealtimeClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Another account on its own device, driven over HTTP and the realtime socket. */
class Peer(acc: Account) {
    val login: LoginResponse = Json.decodeFromString(http("POST", "/v1/auth/login", Json.encodeToString(LoginRequest(acc.email, acc.password))))
    val userId get() = login.userId
    private val events = ConcurrentLinkedQueue<JsonObject>()
    private val ws: WebSocket = httpClient.newWebSocket(
        Request.Builder().url(base.replaceFirst("http", "ws") + "/v1/ws").header("Authorization", "Bearer ${login.accessToken}").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { events += Json.parseToJsonElement(text).jsonObject }
        },
    )

    init { await("welcome") }

    fun call(method: String, path: String, body: String? = null): String = http(method, path, body, login.accessToken)

    /** The first realtime event of [type] not yet taken (others stay for later). */
    fun await(type: String, seconds: Long = 15): JsonObject {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            events.firstOrNull { it["type"]?.jsonPrimitive?.content == type }?.let { events.remove(it); return it }
            Thread.sleep(20)
        }
        error("no $type event")
    }

    fun close() = ws.close(1000, null)
}

private val httpClient = OkHttpClient()
private val base = BuildConfig.DORTANOR_BASE_URL.trimEnd('/')

/** One request to the backend replacement, as [token]'s session; the body of a 2xx answer. */
fun http(method: String, path: String, body: String? = null, token: String? = null): String {
    val rb = Request.Builder().url(base + path).method(method, body?.toRequestBody("application/json".toMediaType()))
    if (token != null) rb.header("Authorization", "Bearer $token")
    httpClient.newCall(rb.build()).execute().use { r ->
        val text = r.body?.string().orEmpty()
        check(r.isSuccessful) { "$method $path: ${r.code} $text" }
        return text
    }
}

/** Signs [acc] in on this device and waits until its realtime socket is open. */
fun signInLive(acc: Account) {
    RealtimeClient.stop()
    signIn(acc)
    RealtimeClient.start()
    runBlocking { withTimeout(15_000) { RealtimeClient.events.first { it == RealtimeClient.Event.Welcome } } }
}

fun JsonObject.str(key: String): String = (this["data"]?.jsonObject ?: this)[key]!!.jsonPrimitive.content

/** Polls [cond] for up to [seconds], idling the main looper in between. */
fun waitUntil(what: String, seconds: Long = 15, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
}
