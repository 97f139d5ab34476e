/*
 * Keeps per-user nicknames in a StateFlow map and writes every change to a JSON file under the
 * app's files directory. init must run first because it sets the file path, creates its folder and
 * loads the saved map. set and clear use that lateinit file when they persist.
 */
package io.dortanor.app.chat

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * On-device store of per-contact nicknames, keyed by user id.
 * Persists to `${filesDir}/nicknames/contacts.json`.
 *
 * Setting a blank nickname removes the entry, as does [clear].
 */
object ContactNicknameStore {
    private const val FILE = "nicknames/contacts.json"

    private val json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
    }

    private lateinit var file: File

    private val _nicknames = MutableStateFlow<Map<String, String>>(emptyMap())
    val nicknames: StateFlow<Map<String, String>> = _nicknames.asStateFlow()

    fun init(context: Context) {
        val f = File(context.applicationContext.filesDir, FILE)
        f.parentFile?.mkdirs()
        file = f
        reload()
    }

    /**
     * Blank values, such as an entry of "  " read from the file, come back as null.
     */
    fun get(userId: String): String? = _nicknames.value[userId]?.takeIf { it.isNotBlank() }

    fun set(userId: String, nickname: String) {
        val trimmed = nickname.trim()
        // Input made only of whitespace trims to empty, so it removes the entry and stores
        // nothing.
        val next = if (trimmed.isEmpty()) {
            _nicknames.value - userId
        } else {
            _nicknames.value + (userId to trimmed)
        }
        // The flow updates before persist runs, so if the write throws, observers still see the
        // new map.
        _nicknames.value = next
        persist(next)
    }

    fun clear(userId: String) {
        val next = _nicknames.value - userId
        _nicknames.value = next
        persist(next)
    }

    private fun reload() {
        if (!file.exists()) {
            _nicknames.value = emptyMap()
            return
        }
        runCatching {
            // A missing entries key decodes to an empty map through the default value, and unknown
            // keys are skipped.
            _nicknames.value = json.decodeFromString(OnDiskMap.serializer(), file.readText()).entries
        }.onFailure {
            // Corrupt or unreadable file — start fresh rather than crash.
            _nicknames.value = emptyMap()
        }
    }

    private fun persist(map: Map<String, String>) {
        // Write to a temp file first, then move it over the real one.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(OnDiskMap.serializer(), OnDiskMap(entries = map)))
        // If the rename fails, the temp file is deleted and an IllegalStateException passes up to
        // set or clear.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            error("rename failed for ${file.absolutePath}")
        }
    }

    @Serializable
    private data class OnDiskMap(val entries: Map<String, String> = emptyMap())
}
