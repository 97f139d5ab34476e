/*
 * Hosts the blocks screen as a navigation destination whose back action removes the top entry from
 * the controller's back stack.
 */
package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.profile.BlocksScreen

class BlocksScreenRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The expected type () -> Unit discards popBackStack's Boolean result.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        BlocksScreen(onBack = onBack)
    }
}
