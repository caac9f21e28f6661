/*
 * Reads the orgId route argument and shows RolesScreen for it, going back by popping the back
 * stack.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.roles.RolesScreen

/**
 * Экран управления ролями.
 */
internal class OrgRolesDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // An absent bundle or key becomes an empty id, which is passed on unchecked.
        val orgIdRoles = backStackEntry.arguments?.getString("orgId") ?: ""
        RolesScreen(
            orgId = orgIdRoles,
            onBack = { navController.popBackStack() }
        )
    }

}
