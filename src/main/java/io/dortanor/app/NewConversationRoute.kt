/*
 * Renders the new conversation screen with two callbacks. One only pops back; the other takes a
 * conversation id.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.chat.NewConversationScreen

// Content of the new conversation destination; a created conversation replaces this screen.
internal class NewConversationRoute(private val nav: NavHostController) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        NewConversationScreen(
            { nav.popBackStack() },
            { convId: String ->
                nav.popBackStack()
                // Popping before navigating leaves this screen off the back stack. Back from the
                // new conversation then skips it.
                nav.navigate("conversation/" + convId)
            }
        )
    }
}
