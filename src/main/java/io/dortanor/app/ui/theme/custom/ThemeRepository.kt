package io.dortanor.app.ui.theme.custom

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Disk-backed store for custom themes.
 *
 * ## Layout
 *
 * `${context.filesDir}/themes/custom/<id>.json` — one file per theme.
 * The directory is created on [init]. IDs are allow-listed with
 * [SAFE_ID_RE] before being turned into filenames so they cannot escape
 * the theme directory.
 *
 * ## Runtime cache
 *
 * [all] is a [StateFlow] hydrated on [init] from disk and refreshed on
 * [save] / [delete]. Callers read [all] / [get] without suspending.
 *
 * ## Save semantics
 *
 * [save] enforces [CustomThemeValidator.validate]. An invalid theme
 * throws [IllegalStateException].
 *
 * The write goes to a temp file that is then renamed onto `<id>.json`.
 *
 * [delete] removes the file outright.
 */
object ThemeRepository {

    /**
     * The first character must be alphanumeric, which rules out leading dots and dashes, and the
     * length is 1 to 64 characters: for example "dark_2" passes, while "../x" and ".hidden" fail.
     */
    private val SAFE_ID_RE = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{0,63}$")

    /**
     * Set only by init or initForTesting; save, delete and reload throw if called before either.
     */
    private lateinit var rootDir: File

    private val _all = MutableStateFlow<List<CustomTheme>>(emptyList())
    val all: StateFlow<List<CustomTheme>> = _all.asStateFlow()

    /**
     * Hydrate [all] from disk. Safe to call multiple times; each call
     * re-scans. Each well-formed `<id>.json` under `themes/custom/`
     * becomes one entry; malformed files are **skipped** (not deleted).
     */
    fun init(context: Context) {
        val dir = File(context.applicationContext.filesDir, "themes/custom").apply {
            mkdirs()
        }
        rootDir = dir
        _all.value = scanDisk()
    }

    /** O(N) lookup over the cached list. `null` if no theme has [id]. */
    fun get(id: String): CustomTheme? = _all.value.firstOrNull { it.id == id }

    /**
     * Validate + persist [theme]. Returns the same theme on success.
     * Throws [IllegalStateException] if [CustomThemeValidator.validate]
     * returns errors or the rename fails, or [IllegalArgumentException]
     * if `theme.id` doesn't match [SAFE_ID_RE].
     */
    fun save(theme: CustomTheme): CustomTheme {
        // Validation runs before fileFor, so an invalid theme is rejected without touching disk.
        val errors = CustomThemeValidator.validate(theme)
        check(errors.isEmpty()) { "cannot save invalid theme: ${errors.joinToString("; ")}" }
        val target = fileFor(theme.id)
        // Write to a temp file first, then rename it onto `<id>.json`.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(CustomThemeCodec.encode(theme))
        // On failure the temp file is removed, so no stray `.tmp` file is left behind.
        if (!tmp.renameTo(target)) {
            tmp.delete()
            error("rename failed for ${target.absolutePath}")
        }
        // Refresh the cache so subsequent readers see the new theme.
        _all.value = scanDisk()
        return theme
    }

    /**
     * Delete the file backing [id]. Returns true if anything was
     * removed; the cache is refreshed only in that case.
     */
    fun delete(id: String): Boolean {
        val target = fileFor(id)
        // False for a missing file, leaving the cache untouched.
        val removed = target.delete()
        if (removed) _all.value = scanDisk()
        return removed
    }

    /** Force a re-scan from disk. */
    fun reload() {
        _all.value = scanDisk()
    }

    /**
     * Test hook — point the repository at an arbitrary directory without
     * needing an Android Context. Keeps the SAFE_ID_RE allow-list and
     * routes saved files under [dir].
     */
    internal fun initForTesting(dir: File) {
        dir.mkdirs()
        rootDir = dir
        _all.value = scanDisk()
    }

    // ---- internals ---------------------------------------------------

    private fun fileFor(id: String): File {
        require(SAFE_ID_RE.matches(id)) { "unsafe theme id: $id" }
        return File(rootDir, "$id.json")
    }

    /**
     * A null listing, such as a missing or unreadable directory, yields an empty cache. Leftover
     * `<id>.json.tmp` files are excluded by the suffix filter, and unreadable or undecodable files
     * are dropped; the result is ordered by createdAt, not by filename.
     */
    private fun scanDisk(): List<CustomTheme> {
        val files = rootDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?: return emptyList()
        return files.mapNotNull { f ->
            runCatching { CustomThemeCodec.decode(f.readText()) }.getOrNull()
        }.sortedBy { it.createdAt }
    }
}
