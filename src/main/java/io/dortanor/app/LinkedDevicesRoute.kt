/*
 * Renders the linked devices screen with one callback, which pops the back stack and returns to
 * whichever destination opened it.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.auth.LinkedDevicesScreen

// Content of the linked devices destination.
internal class LinkedDevicesRoute(private val nav: NavHostController) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LinkedDevicesScreen({ nav.popBackStack() })
    }
}
