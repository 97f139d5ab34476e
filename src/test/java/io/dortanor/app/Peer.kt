package io.dortanor.app

import io.dortanor.app.net.LoginRequest
import io.dortanor.app.net.LoginResponse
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
    private val http = OkHttpClient()
    private val base = BuildConfig.DORTANOR_BASE_URL.trimEnd('/')
    val login: LoginResponse = Json.decodeFromString(call("POST", "/v1/auth/login", Json.encodeToString(LoginRequest(acc.email, acc.password)), auth = false))
    val userId get() = login.userId
    private val events = ConcurrentLinkedQueue<JsonObject>()
    private val ws: WebSocket = http.newWebSocket(
        Request.Builder().url(base.replaceFirst("http", "ws") + "/v1/ws").header("Authorization", "Bearer ${login.accessToken}").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { events += Json.parseToJsonElement(text).jsonObject }
        },
    )

    init { await("welcome") }

    fun call(method: String, path: String, body: String? = null, auth: Boolean = true): String {
        val rb = Request.Builder().url(base + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        if (auth) rb.header("Authorization", "Bearer ${login.accessToken}")
        http.newCall(rb.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            check(r.isSuccessful) { "$method $path: ${r.code} $text" }
            return text
        }
    }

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
