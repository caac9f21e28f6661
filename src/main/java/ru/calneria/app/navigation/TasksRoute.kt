package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.business.TasksScreen

internal class TasksRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // A missing argument becomes an empty string, so the screen never receives a null id.
        val orgId = be.arguments?.getString("orgId") ?: ""
        // A malformed percent-escape makes decode throw. The screen then gets an empty name
        // instead of crashing.
        val orgName = try {
            URLDecoder.decode(be.arguments?.getString("orgName") ?: "", "UTF-8")
        } catch (e: Exception) {
            ""
        }
        TasksScreen(
            orgId          = orgId,
            orgName        = orgName,
            onBack         = { navController.popBackStack() },
            onCreateTask   = { navController.navigate("createTask/$it") }
        )
    }
}
