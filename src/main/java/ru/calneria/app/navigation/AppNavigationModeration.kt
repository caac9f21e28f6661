/*
 * Hosts the moderation screen as a navigation route; its only callback, back, pops the top back
 * stack entry.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.ModerationScreen

internal class AppNavigationModeration(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // popBackStack returns to whichever screen opened this route.
        ModerationScreen(onBack = { navController.popBackStack() })
    }
}
