/*
 * Hosts the resume screen as a navigation route; the back callback pops the top back stack entry,
 * returning to the screen beneath.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.ResumeScreen

internal class AppNavigationResume(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        ResumeScreen(onBack = { navController.popBackStack() })
    }
}
