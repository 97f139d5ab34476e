package io.dortanor.app.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import androidx.core.graphics.scale
import androidx.exifinterface.media.ExifInterface
import io.dortanor.app.net.AttachmentBeginRequest
import io.dortanor.app.net.AttachmentDTO
import io.dortanor.app.net.NetworkModule
import io.dortanor.app.net.ProfilePhotoRequest
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Photo upload pipeline: decode the user's selected URI client-side, produce
 * three JPEGs at 96 / 512 / 2048 px (q=85/85/92), upload each via the
 * begin → upload → finalize pattern, and then link them to the user's
 * account.
 *
 * JPEG encoding is done via Android's [Bitmap.compress].
 */
object PhotoUpload {
    private const val SMALL_PX  = 96
    private const val MEDIUM_PX = 512
    private const val FULL_MAX_EDGE = 2048

    private const val JPEG_QUALITY_SMALL  = 85
    private const val JPEG_QUALITY_MEDIUM = 85
    private const val JPEG_QUALITY_FULL   = 92

    private const val MIME = "image/jpeg"

    /**
     * Main entry point. On success the three derived photos are uploaded
     * and linked on the backend.
     *
     * Throws on any failure.
     */
    suspend fun pickResizeUploadAndLink(
        context: Context,
        source: Uri,
    ) {
        withContext(Dispatchers.IO) {
            val upright = decodeUprightLarge(context, source)
                ?: error("decode failed")

            // Produce the three JPEGs.
            val small = upright
                .let { centerCropSquareScaled(it, SMALL_PX) }
                .let { encode(it, JPEG_QUALITY_SMALL) }
            val medium = upright
                .let { centerCropSquareScaled(it, MEDIUM_PX) }
                .let { encode(it, JPEG_QUALITY_MEDIUM) }
            val full = upright
                .let { scaleToMaxEdge(it, FULL_MAX_EDGE) }
                .let { encode(it, JPEG_QUALITY_FULL) }

            val api = NetworkModule.api

            // Upload each blob. If any fails, the exception propagates.
            val smallDto  = uploadAttachment(small)
            val mediumDto = uploadAttachment(medium)
            val fullDto   = uploadAttachment(full)

            // Link the three attachments to the user's account.
            api.addProfilePhoto(
                ProfilePhotoRequest(
                    photo_blob_id_full  = fullDto.id,
                    photo_blob_id_medium = mediumDto.id,
                    photo_blob_id_small = smallDto.id,
                ),
            )
        }
    }

    /**
     * Full upload pipeline for a single JPEG:
     *   1. sha256 of the bytes (base64 standard, no line wrap)
     *   2. begin the attachment { mime_type, sha256_base64, size_bytes, x25519_pubkey }
     *      using a 32-byte zero placeholder for x25519_pubkey.
     *   3. upload the raw JPEG body
     *   4. finalize the attachment
     * Returns the AttachmentDTO from the begin step.
     */
    internal suspend fun uploadAttachment(jpeg: ByteArray): AttachmentDTO {
        val api = NetworkModule.api

        // The hash and size must describe exactly the bytes sent as the body below.
        val sha = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(jpeg),
            Base64.NO_WRAP,
        )
        val x25519Placeholder = ByteArray(32)
        val begin = api.beginAttachment(
            AttachmentBeginRequest(
                contentType = MIME,
                contentHash = sha,
                ciphertextSize = jpeg.size.toLong(),
                wrappedBlobCek = Base64.encodeToString(x25519Placeholder, Base64.NO_WRAP),
            ),
        )

        val body = jpeg.toRequestBody(MIME.toMediaType())
        api.uploadAttachmentBlob(begin.id, body)
        api.finalizeAttachment(begin.id)
        return begin
    }

    // ─── Image processing ────────────────────────────────────────────────

    /**
     * Decode [source] to a Bitmap, respecting EXIF rotation, downsampled by
     * a power of two relative to FULL_MAX_EDGE to bound memory. Returns null
     * when the stream can't be opened or decoding fails.
     */
    internal fun decodeUprightLarge(context: Context, source: Uri): Bitmap? {
        // The whole file is held in memory so both decode passes read the same bytes. The stream
        // is opened a second time for EXIF because reading the bytes already used up the first
        // one.
        val rawBytes = context.contentResolver.openInputStream(source)?.use { it.readBytes() }
            ?: return null

        // A missing stream or unreadable EXIF counts as no rotation rather than failing the
        // upload.
        val rotation = runCatching {
            context.contentResolver.openInputStream(source)?.use { input ->
                ExifInterface(input).rotationDegrees
            } ?: 0
        }.getOrDefault(0)

        // Two-pass decode: measure bounds first, then decode sampled.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass only fills outWidth and outHeight. For undecodable data they stay
        // non-positive, the loop never runs, and the decode below returns null.
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, bounds)
        val sample = computeSampleSize(bounds.outWidth, bounds.outHeight, FULL_MAX_EDGE)

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, opts)
            ?: return null

        return if (rotation != 0) rotate(decoded, rotation.toFloat()) else decoded
    }

    /**
     * Largest power-of-2 sample size such that neither dimension drops
     * below 2 * [targetEdge] in the decoded image.
     */
    private fun computeSampleSize(w: Int, h: Int, targetEdge: Int): Int {
        var sample = 1
        var width = w
        var height = h
        // The shorter edge decides, since both halves must stay at or above 2 × targetEdge.
        // Example with targetEdge 2048 (threshold 4096): 16000×12000 halves once to 8000×6000 and
        // returns 2, while 8000×6000 returns 1 because 6000 / 2 is below 4096.
        while (width / 2 >= targetEdge * 2 && height / 2 >= targetEdge * 2) {
            width /= 2; height /= 2; sample *= 2
        }
        return sample
    }

    private fun rotate(src: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        // For 90 or 270 degrees the resulting bitmap has its width and height swapped.
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    }

    /** Center crop to square, then scale down to [edge] if larger. */
    internal fun centerCropSquareScaled(src: Bitmap, edge: Int): Bitmap {
        val side = min(src.width, src.height)
        // Integer division puts any odd leftover pixel on the right or bottom. Example: 4000×3000
        // gives side 3000, x = 500, y = 0.
        val x = (src.width  - side) / 2
        val y = (src.height - side) / 2
        val cropped = Bitmap.createBitmap(src, x, y, side, side)
        // The crop is square, so width alone decides. Smaller images are never upscaled, so the
        // output can be under 96 or 512 px.
        return if (cropped.width <= edge) cropped
               else cropped.scale(edge, edge, filter = true)
    }

    /** Scale an arbitrary-aspect bitmap so its longer edge ≤ [maxEdge]. */
    internal fun scaleToMaxEdge(src: Bitmap, maxEdge: Int): Bitmap {
        val longer = max(src.width, src.height)
        if (longer <= maxEdge) return src
        // Example: 4096×3072 gives a ratio of 0.5 and a result of 2048×1536. toInt truncates, so
        // edges round down.
        val ratio = maxEdge.toFloat() / longer
        val w = (src.width * ratio).toInt()
        val h = (src.height * ratio).toInt()
        return src.scale(w, h, filter = true)
    }

    internal fun encode(bmp: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }
}
