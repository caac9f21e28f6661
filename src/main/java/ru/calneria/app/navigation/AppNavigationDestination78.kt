package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.business.ApplicationsScreen

/**
 * Экран порталов организации.
 * orgId — ID организации, orgName — URL-encoded название.
 */
internal class AppNavigationDestination78 (
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer?, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer?,
        changed: Int,
    ) {
        // A missing orgId falls back to "" instead of null.
        val orgIdApps = backStackEntry.arguments?.getString("orgId") ?: ""
        val orgNameApps = run {
            val raw = backStackEntry.arguments?.getString("orgName") ?: ""
            // orgName is URL-encoded, so it is decoded here; a malformed escape or a missing
            // argument yields "".
            try { URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) { "" }
        }
        ApplicationsScreen(
            orgId = orgIdApps,
            orgName = orgNameApps,
            onBack = { navController.popBackStack() }
        )
    }

}
