/*
 * Reads orgId and orgName from the back-stack arguments and shows DepartmentsScreen with them.
 * Back pops only this entry. The animation scope is not used.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.departments.DepartmentsScreen

/**
 * Экран управления отделами.
 */
internal class OrgDepartmentsDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // If the entry has no orgId argument, an empty string is used.
        val orgIdDepts = backStackEntry.arguments?.getString("orgId") ?: ""
        // The name is passed on exactly as stored in the arguments, with no decoding here. If it
        // is missing, it becomes "".
        val orgNameDepts = backStackEntry.arguments?.getString("orgName") ?: ""
        // Each recomposition reads the arguments again and passes them to the screen.
        DepartmentsScreen(
            orgId = orgIdDepts,
            orgName = orgNameDepts,
            onBack = { navController.popBackStack() }
        )
    }

}
