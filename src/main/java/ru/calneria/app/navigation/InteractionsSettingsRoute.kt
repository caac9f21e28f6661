/*
 * Shows the interactions settings screen and hands it the navigation controller itself rather than
 * callbacks.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.settings.interactions.InteractionsSettingsScreen

internal class InteractionsSettingsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No back lambda is built here, so every move depends on how the screen uses the
        // controller.
        InteractionsSettingsScreen(navController)
    }
}
