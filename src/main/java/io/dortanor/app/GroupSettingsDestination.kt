/*
 * Shows group settings for the entry's id argument and turns back and leave events into pops of
 * the held controller's back stack.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.chat.GroupSettingsScreen

internal class GroupSettingsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val convId = entry.arguments?.getString("id") ?: ""
        GroupSettingsScreen(
            conversationId = convId,
            onBack = remember(nav) { { nav.popBackStack() } },
            onLeft = remember(nav) { { nav.popBackStack(); nav.popBackStack() } },
        )
    }
}
