/*
 * Shows CreateOrgScreen without a parent id, so that parameter keeps its default. Back pops the
 * stack, and the creation callback is empty, so navigation stays put after creating.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.calneria.app.ui.business.CreateOrgScreen

class CreateOrgComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        CreateOrgScreen(
            onBack = { navController.popBackStack() },
            onCreated = { }
        )
    }
}
