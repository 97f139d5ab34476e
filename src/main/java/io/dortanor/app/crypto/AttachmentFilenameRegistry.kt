package io.dortanor.app.crypto

import java.util.concurrent.ConcurrentHashMap

/**
 * Mapea attachmentId -> filename.
 *
 * In-memory only. Seguro escribir desde cualquier thread; los nombres
 * nulos o en blanco se ignoran.
 */
object AttachmentFilenameRegistry {
    private val names = ConcurrentHashMap<String, String>()

    fun put(id: String, name: String?) {
        // Skipping blank names keeps an existing name from being overwritten by an empty one.
        if (name.isNullOrBlank()) return
        names[id] = name
    }

    fun get(id: String): String? = names[id]
}
