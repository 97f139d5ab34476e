package io.dortanor.app.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.dortanor.app.BuildConfig
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.newAccount
import io.dortanor.app.signIn
import io.dortanor.app.storage.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Session rules the account jobs rest on: logout, and AuthInterceptor's refresh. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val sessions get() = SessionStore.get(ctx)
    private fun meStatus(token: String) = OkHttpClient().newCall(
        Request.Builder().url(BuildConfig.DORTANOR_BASE_URL + "/v1/auth/me").header("Authorization", "Bearer $token").build(),
    ).execute().use { it.code }

    @Test fun logoutEndsTheServerSessionAndClearsTheLocalOne() {
        signIn(newAccount())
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
        assertEquals(second.userId, runBlocking { NetworkModule.api.me() }.userId)
        assertNotEquals("stale", sessions.load()!!.accessToken)
    }

    @Test fun aRefusedRefreshClearsTheSession() {
        signIn(newAccount())
        sessions.save(sessions.load()!!.copy(accessToken = "stale", refreshToken = "unknown"))
        val e = runCatching { runBlocking { NetworkModule.api.me() } }.exceptionOrNull()
        assertEquals(401, (e as HttpException).code())
        assertNull(sessions.load())
    }
}
