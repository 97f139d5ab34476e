package io.dortanor.app.ui.theme.custom.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.DisplayMetrics
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persistent wallpaper gallery for user-imported still wallpapers.
 *
 * Storage layout: `filesDir/wallpapers/<uuid>.webp`.
 *
 * Bitmap pixel cap (DECODE_CAP_PIXELS): `ARGB_8888` allocates
 * `4 * w * h` bytes. We cap the decoded bitmap to 16 MP (~64 MB)
 * AS A SAFETY NET on top of inSampleSize.
 */
object WallpaperStore {

    private const val TARGET_LONG_EDGE_DEFAULT = 2560
    private const val DECODE_CAP_PIXELS = 16_777_216
    private const val WEBP_QUALITY = 85

    private val _all = MutableStateFlow<List<String>>(emptyList())
    /** Reactive list of wallpaper ids (file name without `.webp`). */
    val all: StateFlow<List<String>> = _all.asStateFlow()

    /**
     * Any use before init or initForTesting throws UninitializedPropertyAccessException.
     */
    private lateinit var rootDir: File
    private lateinit var displayMetrics: DisplayMetrics

    /**
     * Initialises the store from the application context. Subsequent calls
     * re-read the directory listing but never recreate it.
     */
    fun init(context: Context) {
        val app = context.applicationContext
        rootDir = File(app.filesDir, "wallpapers").apply { mkdirs() }
        displayMetrics = app.resources.displayMetrics
        reload()
    }

    /**
     * Resolves a wallpaper id to its on-disk file. The id is the file name
     * (without `.webp`) returned by [import] or surfaced via [all].
     *
     * Validates `id` against [SAFE_ID_RE] to defend against path-traversal
     * (`../`, embedded NUL, etc). Throws [IllegalArgumentException] if the
     * id does not match.
     */
    fun fileFor(id: String): File {
        require(SAFE_ID_RE.matches(id)) { "unsafe wallpaper id: $id" }
        return File(rootDir, "$id.webp")
    }

    /**
     * Imports a wallpaper from a content URI. Runs the bitmap pipeline
     * synchronously — caller must invoke off the main thread.
     *
     * Pipeline: capped inSampleSize decode → 16 MP safety cap →
     * orientation rotate → aspect-preserving downscale (long-edge ≤ 2560)
     * → WebP encode at quality=85.
     *
     * Returns the wallpaper id (file name without `.webp`).
     * @throws IllegalArgumentException if the input image cannot be decoded
     *   into a positive-sized bitmap.
     * @throws IllegalStateException if the second decode pass yields no bitmap.
     * @throws java.io.FileNotFoundException if the URI cannot be opened.
     */
    @Throws(FileNotFoundException::class)
    fun import(context: Context, uri: Uri): String {
        val app = context.applicationContext
        val id = UUID.randomUUID().toString()
        val outFile = File(rootDir, "$id.webp")

        // Twice the larger screen side, capped at 2560. A 1080x2400 screen gives 2560, and an 800
        // px one gives 1600.
        val longEdge = minOf(
            TARGET_LONG_EDGE_DEFAULT,
            2 * maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
        )

        // Pass 1: read header bounds only, do NOT materialise the pixels.
        val header = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        app.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, header)
        }
        val srcW = header.outWidth
        val srcH = header.outHeight
        // outWidth and outHeight stay non-positive when the stream is null or not a decodable
        // image, so both cases fail here.
        require(srcW > 0 && srcH > 0) { "unreadable image" }

        // Power-of-2 sample size from header.
        val sampleSize = computeSampleSize(srcW, srcH, longEdge)

        // Pass 2: decode at sample size.
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
        // Pass 1 consumed its stream, so the URI is opened again. A null stream or a failed decode
        // throws here.
        val rawDecoded = app.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, opts)
        } ?: throw IllegalStateException("decode returned null")

        // Defensive 16 MP cap (covers degenerate aspect ratios where
        // inSampleSize alone may not suffice).
        val capped = capDecodedSize(rawDecoded, DECODE_CAP_PIXELS)
        val rotated = applyOrientation(context, uri, capped)
        val scaled = downscale(rotated, longEdge)

        try {
            FileOutputStream(outFile).use { fos ->
                scaled.compress(Bitmap.CompressFormat.WEBP, WEBP_QUALITY, fos)
            }
        } finally {
            // Recycle intermediates we own. The downscale-or-rotate path may
            // hand back the same instance — guard with identity checks.
            if (scaled !== rawDecoded) scaled.recycle()
            if (rotated !== rawDecoded && rotated !== scaled) rotated.recycle()
            if (capped !== rawDecoded) capped.recycle()
            // rawDecoded is always recycled, and last. The checks above skip recycling it through
            // an alias.
            rawDecoded.recycle()
        }
        reload()
        return id
    }

    /**
     * Removes a stored wallpaper. Returns whether the file was deleted.
     */
    fun delete(id: String): Boolean {
        val removed = fileFor(id).delete()
        // A failed delete leaves the list untouched. An invalid id throws from fileFor instead of
        // returning false.
        if (removed) reload()
        return removed
    }

    /** Test-only seam: replace the storage root and reload. */
    internal fun initForTesting(dir: File, metrics: DisplayMetrics) {
        dir.mkdirs()
        rootDir = dir
        displayMetrics = metrics
        reload()
    }

    private fun reload() {
        val ids = rootDir.listFiles { f -> f.isFile && f.name.endsWith(".webp") }
            ?.map { it.nameWithoutExtension }
            ?.sorted().orEmpty()
        _all.value = ids
    }

    /** Largest power-of-2 sample size whose doubling would drop the long edge below `targetLong`. */
    private fun computeSampleSize(srcW: Int, srcH: Int, targetLong: Int): Int {
        var n = 1
        val major = maxOf(srcW, srcH)
        // Stops while the next halving would fall below targetLong, so the decode stays at or
        // above it and downscale finishes the job. Example: an 8000 px long edge with a 2560
        // target gives n = 2 and a 4000 px decode. Sources already under the target keep n = 1.
        while (major / (n * 2) >= targetLong) n *= 2
        return n
    }

    /**
     * Defense-in-depth: if the sample-sized decode is still over
     * [capPx] in area, re-scale once more.
     */
    private fun capDecodedSize(bmp: Bitmap, capPx: Int): Bitmap {
        val pixels = bmp.width.toLong() * bmp.height.toLong()
        if (pixels <= capPx) return bmp
        // Area scales with the square of the ratio. Example: 8000x4000 (32 MP) gives a ratio of
        // about 0.724 and 5792x2896, about 16.77 MP, which truncation keeps under the cap.
        // coerceAtLeast stops a thin side from reaching zero.
        val ratio = sqrt(capPx.toDouble() / pixels).toFloat()
        val w = (bmp.width * ratio).toInt().coerceAtLeast(1)
        val h = (bmp.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bmp, w, h, /* filter = */ true)
    }

    private fun downscale(bmp: Bitmap, targetLong: Int): Bitmap {
        val major = maxOf(bmp.width, bmp.height)
        if (major <= targetLong) return bmp
        val ratio = targetLong.toFloat() / major
        val w = (bmp.width * ratio).toInt().coerceAtLeast(1)
        val h = (bmp.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bmp, w, h, /* filter = */ true)
    }

    /**
     * EXIF-aware orientation rotation. Returns the same instance if the
     * source is unrotated or rotation extraction fails.
     */
    private fun applyOrientation(context: Context, uri: Uri, bmp: Bitmap): Bitmap {
        val resolver = context.applicationContext.contentResolver
        val rotation = runCatching {
            // A third stream for EXIF. A null stream or any exception means no rotation.
            resolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).rotationDegrees
            } ?: 0
        }.getOrDefault(0)
        if (rotation == 0) return bmp
        val m = Matrix().apply { postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, /* filter = */ true)
    }

    // Path-traversal guard. Wallpaper ids are UUIDs when created by
    // import, but ids passed in from elsewhere must not be able to
    // resolve outside `rootDir`.
    private val SAFE_ID_RE = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{0,63}$")
}
