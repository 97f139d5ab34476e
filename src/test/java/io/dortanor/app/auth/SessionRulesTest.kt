/*
 * Checks, through the server at BuildConfig.DORTANOR_BASE_URL, that logout ends the session both
 * on the server and in SessionStore. It also checks that AuthInterceptor refreshes the access
 * token before it expires and after a 401, and drops the stored session only when the refresh is
 * refused. Each test signs in a fresh account, then reads or rewrites the stored session and calls
 * the API through NetworkModule.api or a hand-built OkHttp client.
 */
package io.dortanor.app.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.BuildConfig
import io.dortanor.app.net.AuthInterceptor
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.newAccount
import io.dortanor.app.signIn
import io.dortanor.app.storage.SessionStore
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Session rules the account jobs rest on: logout, and AuthInterceptor's refresh. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val sessions get() = SessionStore.get(ctx)
    /**
     * Uses a plain client with no AuthInterceptor, so the status reflects only the given token,
     * with no refresh or retry.
     */
    private fun meStatus(token: String) = OkHttpClient().newCall(
        Request.Builder().url(BuildConfig.DORTANOR_BASE_URL + "/v1/auth/me").header("Authorization", "Bearer $token").build(),
    ).execute().use { it.code }

    @Test fun logoutEndsTheServerSessionAndClearsTheLocalOne() {
        signIn(newAccount())
        // The token is kept before logout because afterwards load returns null and the token is
        // still needed to probe the server.
        val token = sessions.load()!!.accessToken
        runBlocking { AuthRepository.get(ctx).logout() }
        assertNull(sessions.load())
        assertEquals(401, meStatus(token))
    }

    @Test fun accessTokenIsRefreshedWhenAboutToExpireOrRejected() {
        signIn(newAccount())
        val first = sessions.load()!!
        // Expiring in 10 s: refreshed before the request goes out.
        sessions.save(first.copy(accessExpiresAtEpochMs = System.currentTimeMillis() + 10_000))
        runBlocking { NetworkModule.api.me() }
        val second = sessions.load()!!
        assertNotEquals(first.accessToken, second.accessToken)
        // Rejected by the server although its expiry looks far off: refreshed, and the call retried.
        sessions.save(second.copy(accessToken = "stale"))
        // A matching user id shows that the retried call succeeded after the refresh, instead of
        // the 401 reaching the caller.
        assertEquals(second.userId, runBlocking { NetworkModule.api.me() }.userId)
        assertNotEquals("stale", sessions.load()!!.accessToken)
    }

    @Test fun aRefusedRefreshClearsTheSessionAndANetworkErrorKeepsIt() {
        signIn(newAccount())
        val session = sessions.load()!!.copy(accessToken = "stale")
        // The refresh after the 401 cannot reach the server: the call fails, and the session stays.
        val offline = OkHttpClient.Builder().addInterceptor(AuthInterceptor(sessions)).addInterceptor { chain ->
            if (chain.request().url.encodedPath == "/v1/auth/refresh") throw IOException("network is down") else chain.proceed(chain.request())
        }.build()
        sessions.save(session)
        val down = runCatching { offline.newCall(Request.Builder().url(BuildConfig.DORTANOR_BASE_URL + "/v1/auth/me").build()).execute() }
        assertTrue(down.exceptionOrNull() is IOException)
        assertEquals(session, sessions.load())
        // An unknown refresh token makes the server refuse the refresh with a 401. That is the
        // case that must clear the session, unlike the network failure above.
        sessions.save(session.copy(refreshToken = "unknown"))
        val e = runCatching { runBlocking { NetworkModule.api.me() } }.exceptionOrNull()
        assertEquals(401, (e as HttpException).code())
        assertNull(sessions.load())
    }
}
