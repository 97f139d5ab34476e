package io.dortanor.app.chat

import android.app.Application
import io.dortanor.app.net.MessageDTO
import io.dortanor.app.storage.ChatDiskCache
import kotlinx.coroutines.flow.FlowCollector

internal class MessageCollector(
    private val viewModel: ConversationViewModel,
) : FlowCollector<List<MessageDTO>> {
    override suspend fun emit(value: List<MessageDTO>) {
        // With no current conversation the batch is dropped and nothing is written.
        val conversationId = viewModel.currentConversationId ?: return
        if (value.isEmpty()) return
        // Strip local-echo entries before persisting so only real
        // messages end up in the disk cache.
        val toCache = value.filter { !it.isLocalEcho() }
        // A batch made only of local echoes skips the disk write entirely.
        if (toCache.isEmpty()) return
        ChatDiskCache.saveMessages(viewModel.getApplication<Application>(), conversationId, toCache)
    }
}
