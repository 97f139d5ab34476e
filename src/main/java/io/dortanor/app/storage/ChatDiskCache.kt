/*
 * Keeps an offline copy of the conversation list and of each conversation's messages as JSON files
 * in a private chat_cache directory under the app's files directory. Both loads catch every
 * failure, whether the file is missing or the JSON will not decode, and return an empty list. Both
 * saves go through write, which creates the directory on demand and writes a .tmp sibling before
 * renaming it over the target. clear deletes the whole directory, so the list and every message
 * file go together.
 */
package io.dortanor.app.storage

import android.content.Context
import io.dortanor.app.net.ConversationDTO
import io.dortanor.app.net.MessageDTO
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Offline snapshot of the conversation list and of each conversation's messages (oldest first),
 * kept as JSON of the wire DTOs under filesDir. A missing or unreadable file reads as empty.
 */
object ChatDiskCache {
    private const val DIR = "chat_cache"
    private const val CONVERSATIONS = "conversations.json"

    /**
     * ignoreUnknownKeys lets a file carrying DTO fields this build does not know still decode.
     * explicitNulls = false leaves null properties out of the written JSON and reads absent
     * nullable fields back as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private fun dir(ctx: Context): File = File(ctx.applicationContext.filesDir, DIR)

    private fun messagesFile(ctx: Context, conversationId: String): File =
        File(dir(ctx), "messages_" + conversationId.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".json")

    fun loadConversations(ctx: Context): List<ConversationDTO> =
        runCatching {
            json.decodeFromString<List<ConversationDTO>>(File(dir(ctx), CONVERSATIONS).readText())
        }.getOrDefault(emptyList())

    fun saveConversations(ctx: Context, conversations: List<ConversationDTO>) {
        write(File(dir(ctx), CONVERSATIONS), json.encodeToString(conversations))
    }

    fun loadMessages(ctx: Context, conversationId: String): List<MessageDTO> =
        runCatching {
            json.decodeFromString<List<MessageDTO>>(messagesFile(ctx, conversationId).readText())
        }.getOrDefault(emptyList())

    fun saveMessages(ctx: Context, conversationId: String, messages: List<MessageDTO>) {
        write(messagesFile(ctx, conversationId), json.encodeToString(messages))
    }

    fun clear(ctx: Context) {
        dir(ctx).deleteRecursively()
    }

    private fun write(file: File, text: String) {
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(text)
            tmp.renameTo(file)
        }
    }
}
