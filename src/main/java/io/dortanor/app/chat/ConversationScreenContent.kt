/*
 * Holds the conversation screen's inputs so that invoking it inside a composition renders
 * ConversationScreenBody with them.
 */
package io.dortanor.app.chat

import androidx.compose.runtime.Composable

internal class ConversationScreenContent(
    private val conversationId: String,
    private val onBack: () -> Unit,
    private val onOpenGroupSettings: () -> Unit,
    private val onOpenDirectInfo: () -> Unit,
    private val vm: ConversationViewModel,
) {
    @Composable
    operator fun invoke() {
        // Each constructor value is forwarded unchanged; nothing is computed here.
        ConversationScreenBody(
            conversationId = conversationId,
            onBack = onBack,
            onOpenGroupSettings = onOpenGroupSettings,
            onOpenDirectInfo = onOpenDirectInfo,
            vm = vm,
        )
    }
}
