package io.dortanor.app.net

import android.util.Log
import io.dortanor.app.storage.SessionStore
import java.io.IOException
import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Adds Authorization: Bearer <access> to outgoing requests, refreshes when
 * needed, retries once after a fresh token on 401.
 *
 * Endpoint paths that don't require auth (healthz/login/register/refresh)
 * bypass header injection.
 */
class AuthInterceptor(private val sessions: SessionStore) : Interceptor {

    private val refreshLock = ReentrantLock()
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val path = original.url.encodedPath
        val isAuthExempt = path == "/healthz" ||
            path == "/v1/auth/register" ||
            path == "/v1/auth/login" ||
            path == "/v1/auth/refresh"

        // A caller-supplied Authorization header is never replaced.
        if (isAuthExempt || original.header("Authorization") != null) {
            return chain.proceed(original)
        }

        val session = sessions.load() ?: return chain.proceed(original)
        val now = System.currentTimeMillis()
        // 30 s margin: a token expiring in 20 s is refreshed before the request is sent.
        val accessToken = if (session.accessExpiresAtEpochMs - now > 30_000L) {
            session.accessToken
        } else {
            // Access about to expire or already expired — refresh now (under lock).
            refreshSynchronized(chain)?.accessToken ?: session.accessToken
        }

        val withAuth = original.newBuilder()
            .header("Authorization", "Bearer $accessToken")
            .build()
        val response = chain.proceed(withAuth)
        if (response.code != 401) return response

        // 401: try one refresh + retry. If that fails, clear session.
        // The 401 is closed before the refresh call (OkHttp makes no new request while a response
        // is open); a copy of its body goes back to the caller if the refresh fails.
        val body = response.peekBody(Long.MAX_VALUE)
        response.close()
        val refreshed = refreshSynchronized(chain, rejected = accessToken)
        if (refreshed == null) {
            // After clearing, later requests find no session and go out without a header.
            sessions.clear()
            return response.newBuilder().body(body).build()
        }
        val retried = original.newBuilder()
            .header("Authorization", "Bearer ${refreshed.accessToken}")
            .build()
        return chain.proceed(retried)
    }

    private fun refreshSynchronized(chain: Interceptor.Chain, rejected: String? = null): SessionStore.Session? {
        refreshLock.withLock {
            // Re-read: another thread may have refreshed while we waited.
            val current = sessions.load() ?: return null
            val now = System.currentTimeMillis()
            // Re-checked under the lock with the same 30 s margin, so threads that queued behind a
            // refresh reuse the session it saved instead of spending the refresh token again.
            // A token the server just rejected is never reused, however far off its expiry.
            if (current.accessToken != rejected && current.accessExpiresAtEpochMs - now > 30_000L) return current

            // Keeps the scheme, host and port of the current request and drops its query.
            val refreshUrl = chain.request().url.newBuilder()
                .encodedPath("/v1/auth/refresh")
                .query(null)
                .build()
            val body = json.encodeToString(RefreshBody(refresh_token = current.refreshToken))
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url(refreshUrl).post(body).build()
            // A non-2xx reply or any thrown exception yields null and saves nothing, except a network
            // error after a rejection: thrown to the caller, so the session is not cleared for it.
            return runCatching {
                chain.proceed(req).use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val text = resp.body?.string().orEmpty()
                    val parsed = json.decodeFromString<RefreshResponse>(text)
                    val updated = SessionStore.Session(
                        userId = parsed.user_id,
                        deviceId = parsed.device_id?.takeIf { it.isNotEmpty() } ?: current.deviceId,
                        role = parsed.role,
                        accessToken = parsed.access_token,
                        accessExpiresAtEpochMs = parseInstant(parsed.access_expires_at),
                        refreshToken = parsed.refresh_token,
                        refreshExpiresAtEpochMs = parseInstant(parsed.refresh_expires_at),
                    )
                    sessions.save(updated)
                    updated
                }
            }.onFailure { Log.w("AuthInterceptor", "refresh failed: ${it.message}"); if (it is IOException && rejected != null) throw it }.getOrNull()
        }
    }

    /**
     * An unparseable timestamp becomes 0, so the saved session counts as expired and the next
     * request triggers another refresh.
     */
    private fun parseInstant(iso: String): Long =
        runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)

    @Serializable private data class RefreshBody(val refresh_token: String)
    @Serializable private data class RefreshResponse(
        val user_id: String,
        val session_id: String? = null,
        val device_id: String? = null,
        val role: String,
        val access_token: String,
        val access_expires_at: String,
        val refresh_token: String,
        val refresh_expires_at: String,
    )
}
