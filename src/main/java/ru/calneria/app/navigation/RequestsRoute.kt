/*
 * Reads the organization id and name from the back-stack arguments, defaulting each to an empty
 * string, and shows the requests screen.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.RequestsScreen

internal class RequestsRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val orgId = be.arguments?.getString("orgId") ?: ""
        val orgName = be.arguments?.getString("orgName") ?: ""
        // Unlike the sibling routes, no onward navigation is wired here, so the controller is used
        // only to pop back.
        RequestsScreen(
            orgId = orgId,
            orgName = orgName,
            onBack = { navController.popBackStack() }
        )
    }
}
