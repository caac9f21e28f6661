/*
 * Shows HolidaysScreen for the orgId and orgName in the back-stack arguments.
 * WorkCalendarDestination builds this route with the name encoded, and the name is used here as
 * Navigation stores it.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.work_calendar.HolidaysScreen

/**
 * Экран праздников организации.
 */
internal class WorkCalendarHolidaysDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The orgId segment is used raw, without decoding.
        val orgIdHol = backStackEntry.arguments?.getString("orgId") ?: ""
        // No extra decoding is done here. A missing name becomes "".
        val orgNameHol = backStackEntry.arguments?.getString("orgName") ?: ""
        // Back pops only this entry, which returns to whatever is below it on the stack.
        HolidaysScreen(
            orgId = orgIdHol,
            orgName = orgNameHol,
            onBack = { navController.popBackStack() }
        )
    }

}
