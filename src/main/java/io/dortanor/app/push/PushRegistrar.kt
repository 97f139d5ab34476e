package io.dortanor.app.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.PushTokenRequest
import io.dortanor.app.storage.SessionStore
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * FCM token handling. Failures from Firebase or the backend are caught with
 * `runCatching` and only logged.
 *
 * Token registration with the backend goes through [registerWithBackend] and
 * [onNewToken].
 */
object PushRegistrar {
    private const val PREFS = "dortanor_push"
    private const val K_TOKEN = "fcm_token"
    private const val TAG = "PushRegistrar"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Last FCM token we observed. */
    fun cachedToken(ctx: Context): String? = prefs(ctx).getString(K_TOKEN, null)

    /**
     * Asks FirebaseMessaging for its registration token. Suspends on the
     * Firebase `Task` and returns null if it fails.
     */
    suspend fun fetchToken(): String? = runCatching {
        // Firebase reports through listeners, so this suspends until one resumes it; a failure is
        // rethrown here and becomes null below.
        suspendCancellableCoroutine<String> { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resumeWithException(it) }
        }
    }.getOrElse { e ->
        Log.w(TAG, "FirebaseMessaging.getToken failed: ${e.message}")
        null
    }

    /**
     * Posts the FCM token to the backend and stores the last-known token in
     * `SharedPreferences`.
     */
    suspend fun registerWithBackend(ctx: Context) {
        // Without a token, nothing is cached or sent.
        val token = fetchToken() ?: return
        // Cached before the backend call, so the token is stored even if setPushToken fails.
        prefs(ctx).edit().putString(K_TOKEN, token).apply()
        runCatching {
            NetworkModule.api.setPushToken(
                PushTokenRequest(token = token, platform = "android"),
            )
        }.onFailure { Log.w(TAG, "setPushToken failed: ${it.message}") }
    }

    /**
     * FCM rotated our token. Cache it locally and push to the backend if
     * we're signed in.
     */
    fun onNewToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString(K_TOKEN, token).apply()
        // With no stored session the token is only cached and the backend is not called.
        if (SessionStore.get(ctx).load() == null) return
        // This function is not suspending, so the request runs on the IO scope. SupervisorJob
        // keeps one failed launch from cancelling later ones.
        scope.launch {
            runCatching {
                NetworkModule.api.setPushToken(
                    PushTokenRequest(token = token, platform = "android"),
                )
            }.onFailure { Log.w(TAG, "setPushToken (onNewToken) failed: ${it.message}") }
        }
    }
}
