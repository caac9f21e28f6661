package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.business.SecurityScreen

/**
 * Экран «Безопасность организации».
 */
internal class AppNavigationDestination57 (
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer?, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer?,
        changed: Int,
    ) {
        // A missing orgId argument is passed on as "".
        val orgIdSec = backStackEntry.arguments?.getString("orgId") ?: ""
        val orgNameSec = run {
            val raw = backStackEntry.arguments?.getString("orgName") ?: ""
            // A malformed escape such as "%G1" makes decode throw, and the name falls back to ""
            // instead of failing composition; "+" decodes to a space.
            try { URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) { "" }
        }
        SecurityScreen(
            orgId = orgIdSec,
            orgName = orgNameSec,
            onBack = { navController.popBackStack() }
        )
    }

}
