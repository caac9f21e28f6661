/*
 * Takes orgId and orgName from the back-stack entry and shows SecurityScreen. The back callback
 * pops this entry. The scope parameter is never read.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.SecurityScreen

/**
 * Экран «Безопасность организации».
 */
internal class OrgSecurityDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing orgId argument is passed on as "".
        val orgIdSec = backStackEntry.arguments?.getString("orgId") ?: ""
        // No decoding is applied here. A missing orgName becomes "", like orgId.
        val orgNameSec = backStackEntry.arguments?.getString("orgName") ?: ""
        // The onBack lambda captures navController, so back always pops the controller's top
        // entry.
        SecurityScreen(
            orgId = orgIdSec,
            orgName = orgNameSec,
            onBack = { navController.popBackStack() }
        )
    }

}
