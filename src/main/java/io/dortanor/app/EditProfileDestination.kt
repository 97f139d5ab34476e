package io.dortanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.dortanor.app.profile.EditProfileScreen

internal class EditProfileDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per nav, so recomposition passes EditProfileScreen the same back lambda
        // instance. The profile screen's view model is shared, so what is saved shows there at once.
        EditProfileScreen(
            onBack = remember(nav) { { nav.popBackStack() } },
            model = viewModel(remember(entry) { nav.getBackStackEntry("profile") }),
        )
    }
}
