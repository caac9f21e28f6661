/*
 * Shows the tasks screen for the organization named in the back-stack arguments, defaulting
 * missing ones to empty strings. Back pops, and task creation navigates to a route built from the
 * value the screen passes.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.TasksScreen

internal class TasksRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val orgId = be.arguments?.getString("orgId") ?: ""
        val orgName = be.arguments?.getString("orgName") ?: ""
        // The value passed to onCreateTask goes straight into "createTask/$it" without encoding.
        TasksScreen(
            orgId          = orgId,
            orgName        = orgName,
            onBack         = { navController.popBackStack() },
            onCreateTask   = { navController.navigate("createTask/$it") }
        )
    }
}
