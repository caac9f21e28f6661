package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.business.StaffScreen

/**
 * Экран управления персоналом.
 */
internal class AppNavigationDestination63 (
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer?, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer?,
        changed: Int,
    ) {
        // A missing orgId is passed to StaffScreen as "".
        val orgIdStaff = backStackEntry.arguments?.getString("orgId") ?: ""
        val orgNameStaff = run {
            val raw = backStackEntry.arguments?.getString("orgName") ?: ""
            // Decoding turns "+" and "%20" into spaces; a malformed escape throws, and the name
            // then falls back to "".
            try { URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) { "" }
        }
        StaffScreen(
            orgId = orgIdStaff,
            orgName = orgNameStaff,
            onBack = { navController.popBackStack() }
        )
    }

}
