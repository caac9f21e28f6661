/*
 * Shows the email notification settings screen, with back bound to popping the navigation stack.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.settings.EmailNotificationsScreen

internal class EmailNotificationsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The entry carries no arguments that are read here; only the back callback is passed.
        EmailNotificationsScreen(onBack = { navController.popBackStack() })
    }
}
