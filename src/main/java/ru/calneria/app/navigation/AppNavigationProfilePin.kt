/*
 * Hosts the profile PIN screen as a navigation route, with back popping the top back stack entry
 * and no other callback.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.settings.ProfilePinScreen

internal class AppNavigationProfilePin(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        ProfilePinScreen(onBack = { navController.popBackStack() })
    }
}
