/*
 * Shows chat info for the entry's id argument, falling back to an empty id when none is present,
 * and maps its callbacks to pops of the back stack.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.chat.DirectChatInfoScreen

internal class DirectChatInfoDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val convId = entry.arguments?.getString("id") ?: ""
        DirectChatInfoScreen(
            conversationId = convId,
            onBack = remember(nav) { { nav.popBackStack() } },
            onDeleted = remember(nav) { { nav.popBackStack(); nav.popBackStack() } },
        )
    }
}
