/*
 * Connects the channel list screen to navigation. Back pops the stack, opening a channel pushes
 * its detail route, and creating one pushes the new-channel route.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.chat.ChannelsListScreen

internal class ChannelsListRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ChannelsListScreen(
            onBack = { nav.popBackStack() },
            onOpenChannel = { id: String ->
                nav.navigate("channels/detail/${id}")
            },
            onCreateChannel = {
                nav.navigate("channels/new")
            },
        )
    }
}
