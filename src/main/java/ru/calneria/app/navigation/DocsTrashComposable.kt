/*
 * Shows DocsTrashScreen for an optional orgId, which the list destination passes as a query
 * parameter, and pops the back stack on back.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.calneria.app.ui.docs.DocsTrashScreen

class DocsTrashComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // Stays null when the route had no orgId query parameter.
        val orgId = be.arguments?.getString("orgId")
        DocsTrashScreen(
            orgId = orgId,
            onBack = { navController.popBackStack() }
        )
    }
}
