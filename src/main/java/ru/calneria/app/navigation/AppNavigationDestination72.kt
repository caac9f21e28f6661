package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import java.net.URLEncoder
import ru.calneria.app.ui.business.work_calendar.WorkCalendarScreen

/**
 * Экран рабочего календаря организации.
 */
internal class AppNavigationDestination72 (
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer?, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer?,
        changed: Int,
    ) {
        val orgIdCal = backStackEntry.arguments?.getString("orgId") ?: ""
        val orgNameCal = run {
            val raw = backStackEntry.arguments?.getString("orgName") ?: ""
            // A name that fails to decode becomes "".
            try { URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) { "" }
        }
        // orgNameCalEnc — URL-encoded для передачи между экранами
        val orgNameCalEnc = run {
            // A blank name is swapped for "Организация" before encoding, so the holidays route
            // never gets an empty segment; for example "A B" is encoded as "A+B".
            try { URLEncoder.encode(orgNameCal.ifEmpty { "Организация" }, "UTF-8") } catch (_: Exception) { "" }
        }
        // The holidays route is built from the raw orgId and the re-encoded name; the holidays
        // screen decodes that name segment again.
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
