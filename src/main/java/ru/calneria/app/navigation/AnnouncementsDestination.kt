/*
 * Shows one organization's announcements, reading its id and name from the back-stack arguments;
 * the back action pops this entry.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.AnnouncementsScreen

internal class AnnouncementsDestination(
    private val navController: NavHostController
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument or bundle yields an empty string, never null.
        val orgId = backStackEntry.arguments?.getString("orgId") ?: ""
        val orgName = backStackEntry.arguments?.getString("orgName") ?: ""
        AnnouncementsScreen(orgId = orgId, orgName = orgName, onBack = { navController.popBackStack() })
    }
}
