package io.dortanor.app.help

import android.content.Context
import android.util.Log
import io.dortanor.app.net.NetworkModule
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Request

/**
 * In-app cache for the public guide pages (About / Privacy /
 * Security / Terms). Fetched HTML is cached to app-private storage
 * and read back from disk. Fetch failures are only logged — the
 * cached version (if any) stays in place.
 *
 * Language negotiation: device locale → matching
 * `<page>.<lang>.html` if supported → `<page>.html` (English) when not.
 */
object ContentCache {

    /** Each of the four guide pages. */
    enum class Page(val slug: String) {
        About("about"),
        Privacy("privacy"),
        Security("security"),
        Terms("terms")
    }

    private const val TAG = "ContentCache"
    private val BASE_URL = io.dortanor.app.BuildConfig.DORTANOR_HELP_URL.trimEnd('/')

    /** `slug:lang` → epoch millis of last successful fetch. */
    private val _updatedAt = MutableStateFlow<Map<String, Long>>(emptyMap())
    val updatedAt: StateFlow<Map<String, Long>> = _updatedAt.asStateFlow()

    /** In-flight tracker so concurrent [prefetch] calls for the
     * same `(page, lang)` share a single network request. */
    private val inFlight = ConcurrentHashMap<String, Unit>()

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Languages we ship localised guides for. */
    private val supportedLangs = setOf("en", "ru", "cs")

    /** Pre-fetch every (page, lang) pair the current locale needs,
     * plus English as a fallback. */
    fun warmAll(context: Context) {
        val lang = currentLang()
        val langs = listOfNotNull(lang, if (lang == "en") null else "en")
        for (page in Page.values()) {
            for (l in langs) {
                prefetch(context, page, l)
            }
        }
    }

    /** Synchronously read the cached body for `(page, lang)`. Returns
     * null if no cache exists yet. */
    fun read(context: Context, page: Page, lang: String = currentLang()): String? {
        val file = cacheFile(context, page, lang)
        if (file.exists() && file.length() > 0) return file.readText(Charsets.UTF_8)
        // Fall back to English if the requested locale isn't cached yet.
        if (lang != "en") {
            val english = cacheFile(context, page, "en")
            if (english.exists() && english.length() > 0) return english.readText(Charsets.UTF_8)
        }
        return null
    }

    /** Trigger a background fetch for `(page, lang)`. Idempotent — a
     * second call while the first is in flight is a no-op. Result is
     * cached to disk and published to [updatedAt]. */
    fun prefetch(context: Context, page: Page, lang: String = currentLang()) {
        val key = "${page.slug}:$lang"
        if (inFlight.putIfAbsent(key, Unit) != null) return
        scope.launch {
            try {
                val url = urlFor(page, lang)
                val req = Request.Builder().url(url).get().build()
                val body = withContext(Dispatchers.IO) {
                    NetworkModule.okHttp.newCall(req).execute().use { resp ->
                        if (resp.isSuccessful) resp.body?.string() else null
                    }
                }
                if (body != null) {
                    val file = cacheFile(context, page, lang)
                    file.parentFile?.mkdirs()
                    val tmp = File(file.parentFile, "${file.name}.tmp")
                    tmp.writeText(body, Charsets.UTF_8)
                    if (!tmp.renameTo(file)) {
                        tmp.copyTo(file, overwrite = true)
                        tmp.delete()
                    }
                    _updatedAt.update { it + (key to System.currentTimeMillis()) }
                } else {
                    Log.w(TAG, "fetch $url: empty or non-2xx")
                }
            } catch (t: Throwable) {
                Log.w(TAG, "prefetch $page $lang: ${t.message}")
            } finally {
                inFlight.remove(key)
            }
        }
    }

    /** Detect a usable language code for the OS locale. Falls back to
     * "en" for any locale we don't have localised pages for. */
    fun currentLang(): String {
        val code = Locale.getDefault().language.lowercase(Locale.ROOT)
        return if (code in supportedLangs) code else "en"
    }

    private fun urlFor(page: Page, lang: String): String =
        if (lang == "en") "$BASE_URL/${page.slug}.html"
        else "$BASE_URL/${page.slug}.$lang.html"

    private fun cacheFile(context: Context, page: Page, lang: String): File {
        val root = File(context.applicationContext.filesDir, "web_cache")
        return File(root, "${page.slug}.$lang.html")
    }
}
