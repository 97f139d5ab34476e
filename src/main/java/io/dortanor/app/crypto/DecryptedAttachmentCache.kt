/*
 * Keeps decrypted attachment bytes in memory, keyed by attachment id, and evicts the least
 * recently used entries once the stored arrays exceed 48 MiB in total.
 */
package io.dortanor.app.crypto

import android.util.LruCache

object DecryptedAttachmentCache {
    private const val MAX_BYTES = 48 * 1024 * 1024

    private val cache = object : LruCache<String, ByteArray>(MAX_BYTES) {
        // Sizing entries by array length makes the capacity count bytes, not entries.
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }

    fun get(attachmentId: String): ByteArray? = cache.get(attachmentId)

    fun put(attachmentId: String, bytes: ByteArray) {
        // Arrays shorter than 16 bytes are not cached.
        if (bytes.size < 16) return
        cache.put(attachmentId, bytes)
    }

    fun clear() = cache.evictAll()

    fun sizeBytes(): Int = cache.size()
}
