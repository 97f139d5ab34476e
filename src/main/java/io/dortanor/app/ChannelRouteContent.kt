/*
 * Renders the channel screen for a back-stack entry, reading the channel id from the entry's
 * arguments and popping the back stack when the screen asks to go back.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.chat.ChannelScreen

class ChannelRouteContent(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or id falls back to an empty string.
        val id = entry.arguments?.getString("id") ?: ""
        ChannelScreen(channelId = id, onBack = { nav.popBackStack() })
    }
}
