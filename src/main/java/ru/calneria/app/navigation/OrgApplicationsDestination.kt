/*
 * Turns the orgId and orgName route arguments into an ApplicationsScreen call, and its back action
 * pops the controller's stack.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.ApplicationsScreen

/**
 * Экран порталов организации.
 * orgId — ID организации, orgName — URL-encoded название.
 */
internal class OrgApplicationsDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing bundle or key falls back to an empty string, so the screen never gets null.
        val orgIdApps = backStackEntry.arguments?.getString("orgId") ?: ""
        val orgNameApps = backStackEntry.arguments?.getString("orgName") ?: ""
        // orgName goes on as stored in the entry, with no decoding in this code.
        ApplicationsScreen(
            orgId = orgIdApps,
            orgName = orgNameApps,
            onBack = { navController.popBackStack() }
        )
    }

}
