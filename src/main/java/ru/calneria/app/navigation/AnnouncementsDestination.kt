package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.business.AnnouncementsScreen

internal class AnnouncementsDestination(
    private val navController: NavHostController
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing orgId argument becomes "".
        val orgId = backStackEntry.arguments?.getString("orgId") ?: ""
        // Decodes the URL-encoded name. A malformed escape falls back to "" rather than crashing.
        val orgName = try { URLDecoder.decode(backStackEntry.arguments?.getString("orgName") ?: "", "UTF-8") } catch (_: Exception) { "" }
        AnnouncementsScreen(orgId = orgId, orgName = orgName, onBack = { navController.popBackStack() })
    }
}
