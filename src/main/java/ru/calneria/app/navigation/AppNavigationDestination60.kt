package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.business.OrgSettingsScreen

/**
 * Экран «Настройки организации».
 */
internal class AppNavigationDestination60 (
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer?, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer?,
        changed: Int,
    ) {
        // A missing orgId becomes "" rather than null.
        val orgId = backStackEntry.arguments?.getString("orgId") ?: ""
        val orgName = run {
            val raw = backStackEntry.arguments?.getString("orgName") ?: ""
            // The name arrives percent-encoded, so "A%20B" becomes "A B". A bad escape or a
            // missing argument both give "".
            try { URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) { "" }
        }
        OrgSettingsScreen(
            orgId = orgId,
            orgName = orgName,
            onBack = { navController.popBackStack() },
            onCreateSubsidiary = { parentId -> navController.navigate("createSubsidiary/$parentId") }
        )
    }

}
