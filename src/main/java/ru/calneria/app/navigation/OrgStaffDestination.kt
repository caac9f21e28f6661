/*
 * Reads orgId and orgName from the entry's arguments and shows StaffScreen with them. Back pops
 * this entry. The scope argument is ignored.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.StaffScreen

/**
 * Экран управления персоналом.
 */
internal class OrgStaffDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing orgId is passed to StaffScreen as "".
        val orgIdStaff = backStackEntry.arguments?.getString("orgId") ?: ""
        // The name is used as stored, and a missing one becomes "".
        val orgNameStaff = backStackEntry.arguments?.getString("orgName") ?: ""
        // Both values are read again on every recomposition of this destination.
        StaffScreen(
            orgId = orgIdStaff,
            orgName = orgNameStaff,
            onBack = { navController.popBackStack() }
        )
    }

}
