package io.dortanor.app.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import io.dortanor.app.crypto.AttachmentCipher
import io.dortanor.app.crypto.AttachmentKeyRegistry
import io.dortanor.app.net.NetworkModule

import java.io.ByteArrayOutputStream

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client side of the attachment upload flow. The plaintext is encrypted with a
 * fresh per-attachment key ([AttachmentCipher]); only ciphertext is sent to the
 * server.
 *
 *   1. images are decoded and downscaled (original 1600px / compressed 1280px);
 *      files are checked against a byte cap
 *   2. (videos only) poster thumbnail to ~480px / <=30KB
 *   3. generate a new key; encrypt thumbnail + body with it
 *   4. sha256 of the encrypted body
 *   5. begin the attachment → server returns its id
 *   6. upload the ciphertext
 *   7. finalize the attachment
 *   8. register the key locally in [AttachmentKeyRegistry]
 */
object ChatAttachmentUpload {

    private const val ORIGINAL_MAX_EDGE = 1600
    private const val COMPRESSED_MAX_EDGE = 1280
    private const val ORIGINAL_QUALITY = 90
    private const val COMPRESSED_QUALITY = 75

    /** Size caps for the video poster thumbnail. */
    private const val THUMB_MAX_EDGE = 480
    private const val THUMB_MAX_BYTES = 30 * 1024

    private const val MIME = "image/jpeg"

    /** Result of an upload that the caller embeds in the outbound message. */
    data class UploadResult(
        val id: String,
        val key: ByteArray,
    )

    /**
     * Decode, downscale and JPEG-encode an image, then encrypt + upload it.
     * Returns the blob id and the per-attachment key.
     *
     * @param onProgress reports the upload progress in `[0f, 1f]`; 1f is
     *   reported once the attachment is finalized.
     */
    suspend fun uploadImage(
        context: Context,
        source: Uri,
        quality: MediaQuality = MediaQuality.Compressed,
        onProgress: ((Float) -> Unit)? = null,
    ): UploadResult = withContext(Dispatchers.IO) {
        val bmp = decodeUpright(context, source, quality)
            ?: error("decode failed")
        /**
         * Compressed uses 1280px at JPEG quality 75. Every other quality uses 1600px at quality
         * 90.
         */
        val maxEdge = if (quality == MediaQuality.Compressed) COMPRESSED_MAX_EDGE else ORIGINAL_MAX_EDGE
        val jpegQ = if (quality == MediaQuality.Compressed) COMPRESSED_QUALITY else ORIGINAL_QUALITY
        val scaled = scaleToMaxEdge(bmp, maxEdge)

        val bytes = encode(scaled, jpegQ)
        uploadBlob(bytes, MIME, onProgress = onProgress)
    }

    /**
     * Encrypt + upload a generic content blob (image, video, document). Videos
     * get a JPEG poster frame ([extractVideoPoster]) as their thumbnail. Fails
     * if the content is larger than [maxBytes].
     */
    suspend fun uploadFile(
        context: Context,
        source: Uri,
        contentType: String,
        maxBytes: Long = MAX_FILE_BYTES,
        onProgress: ((Float) -> Unit)? = null,
    ): UploadResult = withContext(Dispatchers.IO) {
        val bytes = context.contentResolver.openInputStream(source)?.use { it.readBytes() }
            ?: error("couldn't open $source")
        // The cap is checked against the bytes actually read, after the whole file is in memory.
        require(bytes.size.toLong() <= maxBytes) {
            "file too large (${bytes.size} B; cap is $maxBytes B)"
        }
        val thumb = if (contentType.startsWith("video/")) extractVideoPoster(context, source) else null
        uploadBlob(bytes, contentType, thumbnailPlain = thumb, onProgress = onProgress)
    }

    /** Encrypt + upload raw bytes. No thumbnail and no progress callback. */
    suspend fun uploadBytes(bytes: ByteArray, contentType: String): UploadResult =
        withContext(Dispatchers.IO) { uploadBlob(bytes, contentType) }

    private suspend fun uploadBlob(
        plaintext: ByteArray,
        contentType: String,
        thumbnailPlain: ByteArray? = null,
        onProgress: ((Float) -> Unit)? = null,
    ): UploadResult {
        val api = NetworkModule.api
        val key = AttachmentCipher.newKey()
        val encrypted = AttachmentCipher.encrypt(key, plaintext)
        // The hash covers the ciphertext, which is the same bytes as the uploaded body and
        // ciphertextBytes, not the plaintext.
        val sha256 = java.security.MessageDigest.getInstance("SHA-256").digest(encrypted)
        val thumbBase64 = thumbnailPlain?.let {
            // The thumbnail is encrypted with the same per-attachment key as the body.
            android.util.Base64.encodeToString(AttachmentCipher.encrypt(key, it), android.util.Base64.NO_WRAP)
        }

        val begin = api.beginAttachment(
            io.dortanor.app.net.AttachmentBeginRequest(
                contentType = contentType,
                contentHash = android.util.Base64.encodeToString(sha256, android.util.Base64.NO_WRAP),
                ciphertextSize = encrypted.size.toLong(),
                wrappedBlobCek = android.util.Base64.encodeToString(ByteArray(32), android.util.Base64.NO_WRAP), // zero-filled placeholder
                encryptedThumbnail = thumbBase64,
            ),
        )

        val body = if (onProgress != null) {
            io.dortanor.app.net.ProgressRequestBody(
                bytes = encrypted,
                contentType = "application/octet-stream".toMediaType(),
                onProgress = { written, total ->
                    if (total > 0L) onProgress(written.toFloat() / total)
                },
            )
        } else {
            encrypted.toRequestBody("application/octet-stream".toMediaType())
        }
        // Upload and finalize both use the id from begin, so they must run in this order. If any
        // call throws, the key is never registered and no result is returned.
        api.uploadAttachmentBlob(begin.id, body)
        api.finalizeAttachment(begin.id)
        // 1f is reported here even if the body already reported written == total, so callers see
        // completion only after finalize.
        onProgress?.invoke(1f)

        // The key is registered only after finalize succeeds.
        AttachmentKeyRegistry.put(begin.id, key)
        return UploadResult(id = begin.id, key = key)
    }

    /**
     * Decode the first frame of a video URI, scale to thumbnail size, and
     * JPEG it starting at quality 70, lowering the quality until it fits
     * [THUMB_MAX_BYTES]. Returns null on failure or if it never fits.
     *
     * `OPTION_CLOSEST_SYNC` snaps to the nearest sync frame.
     */
    private fun extractVideoPoster(context: Context, source: Uri): ByteArray? {
        val mmr = android.media.MediaMetadataRetriever()
        return runCatching {
            mmr.setDataSource(context, source)
            val frame = mmr.getFrameAtTime(
                0L,
                android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: return@runCatching null
            val scaled = scaleToMaxEdge(frame, THUMB_MAX_EDGE)
            var encoded = encode(scaled, quality = 70)
            var quality = 70
            // Qualities tried are 70, 60, 50, 40, 30 and 20. The loop ends once quality reaches 20
            // or less, so there are at most six encodes.
            while (encoded.size > THUMB_MAX_BYTES && quality > 25) {
                quality -= 10
                encoded = encode(scaled, quality)
            }
            // If the poster is still over the cap at quality 20, the result is null and the video
            // is uploaded with no thumbnail.
            encoded.takeIf { it.size <= THUMB_MAX_BYTES }
        }.getOrNull().also {
            // Release runs on both success and failure. Its own exceptions are swallowed so they
            // can't hide the result.
            runCatching { mmr.release() }
        }
    }

    /**
     * Decode a content uri, rotate per EXIF, and downsample by a power of two
     * toward the max edge of [quality]. Returns null if the uri can't be opened
     * or the bytes can't be decoded.
     */
    private fun decodeUpright(
        context: Context,
        source: Uri,
        quality: MediaQuality = MediaQuality.Compressed,
    ): Bitmap? {
        val rawBytes = context.contentResolver.openInputStream(source)?.use { it.readBytes() }
            ?: return null

        val rotation = runCatching {
            // A second stream is opened because the first was consumed by readBytes. Any EXIF
            // failure falls back to no rotation.
            val exifIn = context.contentResolver.openInputStream(source)
            val exif = exifIn?.use { ExifInterface(it) }
            exif?.rotationDegrees ?: 0
        }.getOrDefault(0)

        val maxEdge = if (quality == MediaQuality.Compressed) COMPRESSED_MAX_EDGE else ORIGINAL_MAX_EDGE

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decode fills outWidth/outHeight without allocating pixels. If the bytes are
        // undecodable, the sizes are not positive, the sample stays 1, and the next decode returns
        // null.
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, bounds)
        val sample = computeSample(bounds.outWidth, bounds.outHeight, maxEdge)

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, opts) ?: return null

        // Rotating 90 or 270 degrees swaps width and height. scaleToMaxEdge uses the long edge, so
        // later scaling doesn't depend on orientation.
        return if (rotation != 0) rotate(decoded, rotation.toFloat()) else decoded
    }

    private fun computeSample(w: Int, h: Int, maxEdge: Int): Int {
        var sample = 1
        var wi = w
        var hi = h
        // Halving continues only while both halved edges would still be at least twice maxEdge, so
        // the decode stays above the target size and scaleToMaxEdge does the final resize. With
        // maxEdge 1280, a 12000x8000 image gets sample 2 (6000x4000), and a 6000x4000 image gets
        // sample 1 because its short edge halves to 2000.
        while (wi / 2 >= maxEdge * 2 && hi / 2 >= maxEdge * 2) {
            wi /= 2; hi /= 2; sample *= 2
        }
        return sample
    }

    private fun rotate(src: Bitmap, deg: Float): Bitmap {
        val m = Matrix().apply { postRotate(deg) }
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, /* filter = */ true)
    }

    private fun scaleToMaxEdge(src: Bitmap, maxEdge: Int): Bitmap {
        val long = max(src.width, src.height)
        if (long <= maxEdge) return src
        // With a 4000x3000 source and maxEdge 1280, the scale is 0.32, giving 1280x960. Both sides
        // are truncated by toInt.
        val scale = maxEdge.toFloat() / long
        val w = (src.width * scale).toInt()
        val h = (src.height * scale).toInt()
        return Bitmap.createScaledBitmap(src, w, h, /* filter = */ true)
    }

    private fun encode(bmp: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().apply {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, this)
        }.toByteArray()

    /** Hard byte cap for the file branch. */
    private const val MAX_FILE_BYTES = 100L * 1024 * 1024
}
