/*
 * Shows the support tickets screen for its destination, handing it the navigation controller
 * itself rather than a back callback, with no arguments read.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.support.SupportTicketsScreen

internal class SupportTicketsEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SupportTicketsScreen(
            navController = navController,
        )
    }
}
