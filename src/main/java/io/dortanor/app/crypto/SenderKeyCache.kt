package io.dortanor.app.crypto

import java.util.concurrent.ConcurrentHashMap

/**
 * Cache en memoria de sender-keys de 32 bytes, indexadas por
 * `senderKeyId`. Sin persistencia.
 */
object SenderKeyCache {
    /**
     * Concurrent map allows put and get from any thread without locking.
     */
    private val keys = ConcurrentHashMap<String, ByteArray>()

    fun put(senderKeyId: String, key: ByteArray) {
        require(key.size == 32) { "sender-key must be 32 bytes" }
        // A repeated id replaces the earlier key.
        keys[senderKeyId] = key
    }

    fun get(senderKeyId: String): ByteArray? = keys[senderKeyId]

    fun has(senderKeyId: String): Boolean = keys.containsKey(senderKeyId)

    fun clear() {
        keys.clear()
    }
}
