/*
 * Renders the conversations list screen and gives it sixteen navigation callbacks, passed by
 * position. Two of them take an id string and append it to a route prefix. All the others navigate
 * to a fixed Route constant.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.chat.ConversationsListScreen

// Content of the conversations list destination; every callback navigates on the app-level controller.
internal class ConversationsListRoute(private val nav: NavHostController) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The arguments are positional, so their order must match the screen's parameter order.
        // With an id of "42", the first callback navigates to "conversation/42" and the channel
        // callback navigates to "channels/detail/42".
        ConversationsListScreen(
            { id: String -> nav.navigate("conversation/" + id) },
            { nav.navigate(Route.NEW_CONVERSATION) },
            { nav.navigate(Route.PROFILE) },
            { nav.navigate(Route.PROFILE_APPEARANCE) },
            { nav.navigate(Route.PROFILE_BLOCKS) },
            { nav.navigate(Route.PROFILE_PRIVACY) },
            { nav.navigate(Route.PROFILE_NOTIFICATIONS) },
            { nav.navigate(Route.PROFILE_ABOUT) },
            { nav.navigate(Route.PROFILE_PRIVACY_POLICY) },
            { nav.navigate(Route.PROFILE_SECURITY_POLICY) },
            { nav.navigate(Route.PROFILE_TERMS) },
            { nav.navigate(Route.PROFILE_CONTACT) },
            { nav.navigate(Route.SEARCH) },
            { nav.navigate(Route.CHANNELS) },
            { id: String -> nav.navigate(Route.CHANNEL + "/" + id) },
            { nav.navigate(Route.PROFILE_DEVICES) }
        )
    }
}
