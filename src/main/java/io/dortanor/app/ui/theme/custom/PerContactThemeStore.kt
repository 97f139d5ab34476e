package io.dortanor.app.ui.theme.custom

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Persists "this conversation uses this custom theme" mappings across
 * restarts. Sits in the app's filesDir under `themes/perContact.json`.
 * Current mappings are exposed through the `overrides` Flow.
 *
 * On-disk:
 * ```json
 * { "entries": { "<conversationId>": "<themeId>", … } }
 * ```
 *
 * Keys are conversation IDs. The store is opaque to key shape — it
 * just stores strings.
 */
object PerContactThemeStore {
    private const val FILE = "themes/perContact.json"

    private val json = Json {
        prettyPrint = false
        // Extra fields in the file are skipped, so they don't fail the decode and drop every
        // mapping.
        ignoreUnknownKeys = true
    }

    /**
     * Set only by init or initForTesting; any read or write before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var file: File

    private val _overrides = MutableStateFlow<Map<String, String>>(emptyMap())
    val overrides: StateFlow<Map<String, String>> = _overrides.asStateFlow()

    fun init(context: Context) {
        val f = File(context.applicationContext.filesDir, FILE).apply {
            parentFile?.mkdirs()
        }
        file = f
        reload()
    }

    fun themeIdFor(conversationId: String): String? = _overrides.value[conversationId]

    fun set(conversationId: String, themeId: String) {
        // Observers see the new map before the write; if persist throws, the change stays in
        // memory only until the next reload.
        val next = _overrides.value + (conversationId to themeId)
        _overrides.value = next
        persist(next)
    }

    fun clear(conversationId: String) {
        // Clearing an id with no mapping still rewrites the file with unchanged contents.
        val next = _overrides.value - conversationId
        _overrides.value = next
        persist(next)
    }

    internal fun initForTesting(f: File) {
        f.parentFile?.mkdirs()
        file = f
        reload()
    }

    // ---------- internals ---------------------------------------

    private fun reload() {
        if (!file.exists()) {
            _overrides.value = emptyMap()
            return
        }
        // An unreadable or malformed file falls back to no overrides.
        val parsed = runCatching {
            json.decodeFromString(OnDiskMap.serializer(), file.readText()).entries
        }.getOrElse { emptyMap() }
        _overrides.value = parsed
    }

    // Writes to a temp file first, then renames it over the target.
    private fun persist(map: Map<String, String>) {
        val target = file
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeText(json.encodeToString(OnDiskMap.serializer(), OnDiskMap(map)))
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IllegalStateException("rename failed for ${target.absolutePath}")
        }
    }

    /**
     * A file holding just {} decodes to no overrides through the entries default.
     */
    @Serializable
    private data class OnDiskMap(val entries: Map<String, String> = emptyMap())
}
