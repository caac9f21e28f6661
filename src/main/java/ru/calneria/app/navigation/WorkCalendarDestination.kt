package ru.calneria.app.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.work_calendar.WorkCalendarScreen

/**
 * Экран рабочего календаря организации.
 */
internal class WorkCalendarDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val orgIdCal = backStackEntry.arguments?.getString("orgId") ?: ""
        val orgNameCal = backStackEntry.arguments?.getString("orgName") ?: ""
        // orgNameCalEnc — URL-encoded для передачи между экранами
        val orgNameCalEnc = run {
            // A blank name is swapped for "Организация" before encoding, so the holidays route
            // never gets an empty segment; for example "A B" is encoded as "A%20B".
            Uri.encode(orgNameCal.ifEmpty { "Организация" })
        }
        // The holidays route is built from the raw orgId and the re-encoded name; Navigation
        // decodes that name segment again.
        WorkCalendarScreen(
            orgId = orgIdCal,
            orgName = orgNameCal,
            onBack = { navController.popBackStack() },
            onOpenHolidays = {
                navController.navigate("bizWorkCalendarHolidays/$orgIdCal/$orgNameCalEnc")
            }
        )
    }

}
