package io.dortanor.app.help

import android.content.Context
import android.util.Log
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.storage.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * APK update manifest checker.
 *
 * Fetches `GET /v1/releases/apk/latest` and publishes the parsed manifest
 * as [latest]. When `manifest.version` is strictly newer than the local
 * version, [updateAvailable] flips to `true`.
 */
object ReleaseChecker {

    private const val TAG = "ReleaseChecker"

    @Serializable
    data class Manifest(
        val version: String,
        val sha256: String? = null,
        val size: Long? = null,
        val url: String
    )

    private val _latest = MutableStateFlow<Manifest?>(null)
    val latest: StateFlow<Manifest?> = _latest.asStateFlow()

    private val _updateAvailable = MutableStateFlow(false)
    val updateAvailable: StateFlow<Boolean>
        get() = _updateAvailable.asStateFlow()

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps one failed check from cancelling the scope, so later calls can still
     * launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Fetch the manifest from the gateway. Safe to call repeatedly;
     * in-flight calls are not coalesced.
     * Network and parse errors are only logged.
     *
     * The request carries the current session's bearer token, or an
     * empty one when there is no session.
     */
    fun check(context: Context) {
        scope.launch {
            try {
                val req = Request.Builder()
                    .url("${io.dortanor.app.BuildConfig.DORTANOR_BASE_URL.trimEnd('/')}/v1/releases/apk/latest")
                    .header("Authorization", "Bearer ${currentAccessToken(context).orEmpty()}")
                    .get()
                    .build()
                // execute() blocks, which is why this runs on Dispatchers.IO; use closes the
                // response on every return path.
                NetworkModule.okHttp.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@launch
                    val body = resp.body?.string() ?: return@launch
                    // Extra JSON keys are ignored, but a missing version or url makes decoding
                    // fail and yields null.
                    val parsed = runCatching { json.decodeFromString<Manifest>(body) }.getOrNull()
                    if (parsed == null) {
                        Log.w(TAG, "bad manifest json")
                        return@launch
                    }
                    // latest is published even when the manifest is not newer; an equal or older
                    // version resets updateAvailable to false.
                    _latest.value = parsed
                    _updateAvailable.value = isNewer(parsed.version, installedVersion(context))
                }
            } catch (t: Throwable) {
                Log.w(TAG, "release check: ${t.message}")
            }
        }
    }

    /** The version name of the app as installed on this device. */
    fun installedVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /**
     * Numeric compare of dotted version strings (major.minor.patch).
     * Returns true if [serverVersion] > [localVersion]. Parts that are
     * not plain integers are dropped; missing parts count as 0.
     */
    private fun isNewer(serverVersion: String, localVersion: String): Boolean {
        // A part like "1-beta" is dropped, so later parts move up a position.
        val s = serverVersion.split(".").mapNotNull { it.toIntOrNull() }
        val l = localVersion.split(".").mapNotNull { it.toIntOrNull() }
        if (s.isEmpty() || l.isEmpty()) return false
        val maxLen = maxOf(s.size, l.size)
        for (i in 0 until maxLen) {
            val sv = s.getOrElse(i) { 0 }
            val lv = l.getOrElse(i) { 0 }
            // The first differing part decides, numerically: "2.10.0" vs "2.9.5" is newer because
            // 10 > 9; "2.10" vs "2.10.0" is not.
            if (sv != lv) return sv > lv
        }
        return false
    }

    private fun currentAccessToken(context: Context): String? {
        return SessionStore.get(context).load()?.accessToken
    }

}
