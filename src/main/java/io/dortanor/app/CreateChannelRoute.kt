package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.dortanor.app.chat.CreateChannelScreen

internal class CreateChannelRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // popBackStack runs first because after navigate the top entry would be the new detail
        // screen, not this creation screen.
        CreateChannelScreen(
            onBack = { nav.popBackStack() },
            onCreated = { id: String ->
                // Leave the creation screen so back goes to the list, then open the new channel
                nav.popBackStack()
                nav.navigate("channels/detail/${id}")
            },
        )
    }
}
