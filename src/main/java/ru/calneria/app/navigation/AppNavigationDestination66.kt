package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.business.departments.DepartmentsScreen

/**
 * Экран управления отделами.
 */
internal class AppNavigationDestination66 (
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer?, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer?,
        changed: Int,
    ) {
        // If the entry has no orgId argument, an empty string is used.
        val orgIdDepts = backStackEntry.arguments?.getString("orgId") ?: ""
        val orgNameDepts = run {
            val raw = backStackEntry.arguments?.getString("orgName") ?: ""
            // The decoder throws on escapes it cannot read, so the catch substitutes "" and the
            // departments screen still opens.
            try { URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) { "" }
        }
        DepartmentsScreen(
            orgId = orgIdDepts,
            orgName = orgNameDepts,
            onBack = { navController.popBackStack() }
        )
    }

}
