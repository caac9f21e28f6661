/*
 * Shows CreateOrgScreen under the parent given by the route's parentOrgId argument; back pops the
 * stack, and the creation callback does nothing.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.calneria.app.ui.business.CreateOrgScreen

class CreateChildOrgComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing bundle or key yields an empty string, never null.
        val parentOrgId = backStackEntry.arguments?.getString("parentOrgId") ?: ""
        CreateOrgScreen(
            parentOrgId = parentOrgId,
            onBack = { navController.popBackStack() },
            onCreated = { }
        )
    }
}
