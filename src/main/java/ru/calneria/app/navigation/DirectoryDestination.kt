package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import java.net.URLEncoder
import ru.calneria.app.ui.business.DirectoryScreen

internal class DirectoryDestination(
    private val navController: NavHostController
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Missing arguments become "" rather than null.
        val orgId = backStackEntry.arguments?.getString("orgId") ?: ""
        // The name arrives URL-encoded. A malformed escape makes decode throw, and that falls back
        // to an empty name instead of crashing.
        val orgName = try { URLDecoder.decode(backStackEntry.arguments?.getString("orgName") ?: "", "UTF-8") } catch (_: Exception) { "" }
        DirectoryScreen(
            orgId = orgId,
            orgName = orgName,
            onBack = { navController.popBackStack() },
            onOpenProfile = { uid, pName -> navController.navigate("profileView/$uid/${URLEncoder.encode(pName.ifEmpty { "Пользователь" }, "UTF-8")}") }
        )
    }
}
