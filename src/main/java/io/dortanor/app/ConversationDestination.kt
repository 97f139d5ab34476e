/*
 * Shows the conversation for the entry's id argument; back pops the stack, while settings and chat
 * info push routes carrying that id.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.chat.ConversationScreen

internal class ConversationDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val convId = entry.arguments?.getString("id") ?: ""
        ConversationScreen(
            conversationId = convId,
            onBack = remember(nav) { { nav.popBackStack() } },
            onOpenGroupSettings = remember(nav, convId) {
                { nav.navigate("conversation/settings/$convId") }
            },
            onOpenChatInfo = remember(nav, convId) {
                { nav.navigate("conversation/direct-info/$convId") }
            },
        )
    }
}
