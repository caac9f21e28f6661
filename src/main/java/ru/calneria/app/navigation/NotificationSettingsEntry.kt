/*
 * Shows the notification settings screen for its destination, with the screen's back action
 * popping this entry off the navigation back stack and reading no arguments.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.settings.NotificationSettingsScreen

internal class NotificationSettingsEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        NotificationSettingsScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
