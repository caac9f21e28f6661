package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.business.work_calendar.HolidaysScreen

/**
 * Экран праздников организации.
 */
internal class AppNavigationDestination75 (
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer?, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer?,
        changed: Int,
    ) {
        // The orgId segment is used raw, without decoding.
        val orgIdHol = backStackEntry.arguments?.getString("orgId") ?: ""
        val orgNameHol = run {
            val raw = backStackEntry.arguments?.getString("orgName") ?: ""
            // The name segment comes URL-encoded from the calendar route, so "A+B" becomes "A B";
            // bad input becomes "".
            try { URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) { "" }
        }
        HolidaysScreen(
            orgId = orgIdHol,
            orgName = orgNameHol,
            onBack = { navController.popBackStack() }
        )
    }

}
