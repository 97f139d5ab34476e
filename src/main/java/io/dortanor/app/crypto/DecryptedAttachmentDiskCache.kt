/*
 * Stores decrypted attachment bytes as files under the app cache directory, each encrypted through
 * Jetpack Security EncryptedFile with one lazily built AES256-GCM master key. put replaces the
 * file, then trims the folder to 256 MiB by deleting the oldest-modified files first. get decrypts
 * a file, and deletes any file that fails to read. Errors are logged rather than thrown.
 */
package io.dortanor.app.crypto

import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import kotlin.io.use

object DecryptedAttachmentDiskCache {

    private const val TAG = "AttachmentDiskCache"
    private const val DIR_NAME = "attachments"
    private const val MAX_BYTES = 256L * 1024 * 1024

    @Volatile private var cachedKey: MasterKey? = null
    private fun dirOf(ctx: Context): File = File(ctx.cacheDir, DIR_NAME).apply { if (!exists()) mkdirs() }
    private fun fileOf(ctx: Context, id: String): File = File(dirOf(ctx), id)

    /**
     * Double-checked locking: the volatile field is read without the lock, and the key is built
     * only inside the synchronized block when the field is still null.
     */
    private fun masterKey(ctx: Context): MasterKey = cachedKey ?: synchronized(this) {
        cachedKey ?: MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
            .also { cachedKey = it }
    }

    private fun encryptedFile(ctx: Context, f: File): EncryptedFile =
        EncryptedFile.Builder(
            ctx,
            f,
            masterKey(ctx),
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()

    fun get(ctx: Context, attachmentId: String): ByteArray? {
        val f = fileOf(ctx, attachmentId)
        if (!f.exists() || f.length() == 0L) return null
        return runCatching {
            encryptedFile(ctx, f).openFileInput().use { it.readBytes() }
        }.onFailure { e ->
            Log.w(TAG, "read $attachmentId failed: ${e.message}")
            f.delete()
        }.getOrNull()
    }

    fun put(ctx: Context, attachmentId: String, bytes: ByteArray) {
        if (bytes.size < 16) return
        val f = fileOf(ctx, attachmentId)
        // EncryptedFile refuses to open output over an existing file, so the old one is removed
        // first.
        if (f.exists()) f.delete()
        runCatching {
            encryptedFile(ctx, f).openFileOutput().use { it.write(bytes) }
        }.onFailure { e ->
            Log.w(TAG, "write $attachmentId failed: ${e.message}")
            // A partly written file is removed so later reads don't hit it.
            if (f.exists()) f.delete()
        }
        trim(ctx)
    }

    /**
     * Lengths here are the encrypted sizes on disk. Example: with 260 MiB stored and a 10 MiB
     * oldest file, deleting it leaves 250 MiB and the loop stops.
     */
    private fun trim(ctx: Context) {
        val files = dirOf(ctx).listFiles() ?: return
        val sorted = files.sortedBy { it.lastModified() }
        var total = sorted.sumOf { it.length() }
        if (total <= MAX_BYTES) return
        for (f in sorted) {
            if (total <= MAX_BYTES) break
            val sz = f.length()
            // The total only drops when the delete succeeds, so the loop may go on to newer files.
            if (f.delete()) total -= sz
        }
    }

    fun clear(ctx: Context) {
        dirOf(ctx).listFiles()?.forEach { it.delete() }
    }
}
