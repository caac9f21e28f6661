/*
 * Maps the requestId route argument onto OverviewRequestDetailScreen and wires its back action to
 * popping the navigation stack.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.overview.OverviewRequestDetailScreen

/**
 * Экран деталей заявки в обзоре.
 */
internal class OverviewRequestDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The id is passed by position as the first argument, and a missing argument becomes an
        // empty string.
        OverviewRequestDetailScreen(
            backStackEntry.arguments?.getString("requestId") ?: "",

            onBack = { navController.popBackStack() }

        )
    }

}
