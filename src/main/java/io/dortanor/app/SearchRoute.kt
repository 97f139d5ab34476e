/*
 * Connects the search screen to navigation. Back pops the stack, and a chosen result pushes a
 * conversation route or a channel detail route built from its id.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.chat.SearchScreen

internal class SearchRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Conversation id "7" becomes "conversation/7" and channel id "7" becomes
        // "channels/detail/7", the same detail route the channel list uses.
        SearchScreen(
            onBack = { nav.popBackStack() },
            onOpenConversation = { conversationId ->
                nav.navigate("conversation/${conversationId}")
            },
            onOpenChannel = { channelId ->
                nav.navigate("channels/detail/${channelId}")
            },
        )
    }
}
