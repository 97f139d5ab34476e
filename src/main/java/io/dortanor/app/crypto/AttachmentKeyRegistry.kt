package io.dortanor.app.crypto

import java.util.concurrent.ConcurrentHashMap

/**
 * Llavero en memoria que mapea attachmentId -> key (32 bytes AES-256-GCM).
 * Las keys de otro tamaño se ignoran.
 *
 * In-memory only (keys vivas mientras el proceso exista).
 *
 * Seguro escribir desde cualquier thread.
 */
object AttachmentKeyRegistry {
    private val keys = ConcurrentHashMap<String, ByteArray>()

    fun put(attachmentId: String, key: ByteArray) {
        // Wrong-size keys are dropped silently, so has() stays false for that id.
        if (key.size != AttachmentCipher.KEY_BYTES) return
        // Stores a copy so later changes to the caller's array don't alter the stored key.
        keys[attachmentId] = key.copyOf()
    }

    /** Returns a defensive copy — callers must not keep/mutate the registry bytes. */
    fun get(attachmentId: String): ByteArray? = keys[attachmentId]?.copyOf()

    fun has(attachmentId: String): Boolean = keys.containsKey(attachmentId)

    fun clear() {
        keys.clear()
    }
}
