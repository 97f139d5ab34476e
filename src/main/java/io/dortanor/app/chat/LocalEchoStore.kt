package io.dortanor.app.chat

import io.dortanor.app.net.MessageDTO
import java.util.concurrent.ConcurrentHashMap

/**
 * Maps a message-row id to the plaintext that the local user wrote, for
 * sends we initiated on **this** device. The map is process-local.
 */
object LocalEchoStore {

    /** ID prefix used for in-memory local-echo placeholders. */
    const val LOCAL_ID_PREFIX: String = "local-"

    /**
     * Concurrent map so put, get and reconcile can be called from different threads.
     */
    private val plaintextById = ConcurrentHashMap<String, String>()

    fun put(localId: String, text: String) {
        plaintextById[localId] = text
    }

    fun get(localId: String): String? = plaintextById[localId]

    fun remove(localId: String) {
        plaintextById.remove(localId)
    }

    /**
     * Pure prefix check; it does not require an entry in the map.
     */
    fun isLocalId(id: String): Boolean = id.startsWith(LOCAL_ID_PREFIX)

    /**
     * Drops any local-echo entry whose id is no longer present in the
     * current visible message list.
     */
    fun reconcile(stillVisible: Set<String>) {
        // Passing an empty set removes every entry.
        plaintextById.keys.removeAll { it !in stillVisible }
    }

    fun clear() {
        plaintextById.clear()
    }
}

/** True when this MessageDTO represents a local-echo bubble we minted
 *  for our own optimistic send, as opposed to a server-confirmed row. */
fun MessageDTO.isLocalEcho(): Boolean = LocalEchoStore.isLocalId(id)
