/*
 * Shows one organization's directory, reading its id and name from the back-stack arguments, each
 * defaulting to an empty string. The back action pops this entry.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLEncoder
import ru.calneria.app.ui.business.DirectoryScreen

internal class DirectoryDestination(
    private val navController: NavHostController
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val orgId = backStackEntry.arguments?.getString("orgId") ?: ""
        val orgName = backStackEntry.arguments?.getString("orgName") ?: ""
        // A profile tap opens profileView with the URL-encoded name. An empty name is replaced
        // with a default label so the path segment is never blank.
        DirectoryScreen(
            orgId = orgId,
            orgName = orgName,
            onBack = { navController.popBackStack() },
            onProfileClick = { uid, pName -> navController.navigate("profileView/$uid/${URLEncoder.encode(pName.ifEmpty { "Пользователь" }, "UTF-8")}") }
        )
    }
}
