package io.dortanor.app.ui.theme.custom.wallpaper

import android.content.Context
import android.util.Log
import io.dortanor.app.net.NetworkModule
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * Remote wallpaper library.
 *
 * Fetches a catalog.json index of wallpapers, caches it locally and
 * downloads single entries so they can be imported through
 * [WallpaperStore] like a user-imported wallpaper.
 */
object WallpaperCatalog {

    private const val TAG = "WallpaperCatalog"
    private const val BASE_URL = io.dortanor.app.BuildConfig.WALLPAPER_CATALOG_URL
    private const val CACHE_DIR = "wallpaper_catalog"
    private const val CACHE_FILE = "catalog.json"

    private val json = Json {
        // Fields that Entry and CatalogFile don't declare are skipped instead of failing the whole
        // parse.
        ignoreUnknownKeys = true
    }

    /** Single entry in catalog.json. */
    @Serializable
    data class Entry(
        val id: String,
        val name: String,
        val author: String? = null,
        val tags: List<String> = emptyList(),
        val isDarkHint: Boolean = false,
        val width: Int = 0,
        val height: Int = 0,
        val bytes: Long = 0L,
    )

    @Serializable
    data class CatalogFile(
        val schema: String,
        val updatedAt: String,
        val wallpapers: List<Entry>,
    )

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later refreshes can
     * still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _catalog = MutableStateFlow<List<Entry>>(emptyList())
    /** Latest catalog (loaded from cache by [loadCachedSync], refreshed by [refresh]). */
    val catalog: StateFlow<List<Entry>> = _catalog.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    /** Surface fetch failures to the picker UI without crashing. */
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /** Read whatever cached catalog file exists, populate the StateFlow. */
    fun loadCachedSync(context: Context) {
        val file = cacheIndexFile(context)
        if (!file.exists()) return
        parseAndStore(file.readText())
    }

    /** Fetch a fresh catalog.json and replace the cache. */
    fun refresh(context: Context) {
        // A refresh already in flight makes this call a no-op. The flag is reset only in the
        // finally block below.
        if (_refreshing.value) return
        _refreshing.value = true
        scope.launch {
            try {
                val req = Request.Builder().url("$BASE_URL/catalog.json").build()
                val resp = NetworkModule.okHttp.newCall(req).execute()
                val bodyText = resp.use { r ->
                    if (!r.isSuccessful) {
                        _lastError.value = "catalog fetch ${r.code}"
                        // return@launch leaves the coroutine from inside use, so the response is
                        // still closed, finally still clears the refreshing flag, and the cache
                        // and catalog stay unchanged.
                        return@launch
                    }
                    r.body?.string().orEmpty()
                }
                // A body that does not parse sets lastError and leaves the cached index as it was.
                _lastError.value = null
                parseAndStore(bodyText)
                if (_lastError.value == null) cacheIndexFile(context).writeText(bodyText)
            } catch (t: Throwable) {
                Log.w(TAG, "refresh failed", t)
                // This falls back to the exception class name, so lastError is non-null after
                // every caught failure.
                _lastError.value = t.message ?: t::class.simpleName
            } finally {
                _refreshing.value = false
            }
        }
    }

    /**
     * Download a catalog entry to a temporary cache file, then pipe it
     * through [WallpaperStore.import]. Returns the result of the import,
     * or throws on HTTP or I/O error. The temporary file is always deleted.
     */
    suspend fun downloadAsLocal(context: Context, id: String): String {
        // Pull the .webp into a temp file in the app cache.
        val tempFile = File(
            context.applicationContext.cacheDir,
            "catalog_download_${java.util.UUID.randomUUID()}.webp",
        )
        try {
            val req = Request.Builder().url("$BASE_URL/$id.webp").build()
            // execute() blocks the calling thread, so callers should run this suspend function off
            // the main thread.
            val resp = NetworkModule.okHttp.newCall(req).execute()
            resp.use { r ->
                if (!r.isSuccessful) throw IllegalStateException("download ${r.code}")
                val body = r.body ?: throw IllegalStateException("empty body")
                body.byteStream().use { input ->
                    tempFile.outputStream().use { output -> input.copyTo(output) }
                }
            }
            // Hand off to the existing import pipeline.
            val uri = android.net.Uri.fromFile(tempFile)
            return WallpaperStore.import(context, uri)
        } finally {
            // This runs whether the download or the import returns or throws, so the import must
            // finish reading the file before it returns.
            tempFile.delete()
        }
    }

    /**
     * On any parse failure the previous catalog value is kept and only lastError is set.
     */
    private fun parseAndStore(text: String) {
        try {
            val parsed = json.decodeFromString<CatalogFile>(text)
            _catalog.value = parsed.wallpapers
        } catch (t: Throwable) {
            Log.w(TAG, "parse failed", t)
            _lastError.value = "couldn't parse catalog: ${t.message}"
        }
    }

    private fun cacheIndexFile(context: Context): File {
        // This uses filesDir rather than cacheDir, so the system does not evict the index under
        // storage pressure.
        val dir = File(context.applicationContext.filesDir, CACHE_DIR).apply { mkdirs() }
        return File(dir, CACHE_FILE)
    }
}
