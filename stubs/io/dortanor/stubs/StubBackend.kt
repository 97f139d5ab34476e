/*
 * STAND-IN: a small working replacement for the app's own backend server, which cannot be had here.
 * It serves the app's REST endpoints (under v1/), the v1/ws WebSocket events, and the plain files
 * the app fetches, on 127.0.0.1 at the port of BuildConfig.DORTANOR_BASE_URL, from memory. The HTTP
 * and WebSocket serving is okhttp's MockWebServer with a Dispatcher; each area adds its routes with
 * [route] (see the other files of this folder). Written from the app's own DTOs and callers.
 */
package io.dortanor.stubs

import io.dortanor.app.BuildConfig
import java.net.InetAddress
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object StubBackend {
    class Call(val request: RecordedRequest, val match: MatchResult, val body: String, val bytes: ByteArray) {
        val json: JsonObject by lazy { Json.parseToJsonElement(body.ifEmpty { "{}" }) as JsonObject }
        fun param(i: Int): String = match.groupValues[i]
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
        val bearer: String? get() = request.getHeader("Authorization")?.removePrefix("Bearer ")
    }

    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> MockResponse)

    private val routes = mutableListOf<Route>()
    private var server: MockWebServer? = null

    /** Adds a route; [path] is a regex over the path without the query, e.g. "/v1/calls/([^/]+)/answer". */
    fun route(method: String, path: String, handler: (Call) -> MockResponse) {
        routes += Route(method, Regex(path), handler)
    }

    fun json(body: JsonElement, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    fun error(code: Int, message: String): MockResponse = json(buildJsonObject { put("error", message) }, code)

    /** Starts the server once per JVM class loader, at BuildConfig.DORTANOR_BASE_URL's port. */
    @Synchronized
    fun start() {
        if (server != null) return
        routes.clear()
        route("GET", "/healthz") { json(buildJsonObject { put("status", "ok") }) }
        installAuth()
        installChat()
        installChannels()
        installProfile()
        installThemes()
        installPush()
        installCalls()
        installAttachments()
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath ?: "/"
                val bytes = request.body.readByteArray()
                val body = String(bytes)
                for (r in routes) {
                    if (r.method != request.method) continue
                    val m = r.pattern.matchEntire(path) ?: continue
                    return runCatching { r.handler(Call(request, m, body, bytes)) }
                        .getOrElse { error(500, it.toString()) }
                }
                return error(404, "not found: ${request.method} $path")
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), URI(BuildConfig.DORTANOR_BASE_URL).port)
        server = s
    }
}
