/*
 * Opens CreateVacancyScreen for the orgId route argument and pops the back stack when the screen
 * signals back.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.calneria.app.ui.business.CreateVacancyScreen

class CreateVacancyComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // An absent orgId, or absent arguments, becomes an empty string rather than null.
        val orgId = be.arguments?.getString("orgId") ?: ""
        CreateVacancyScreen(orgId = orgId, onBack = { navController.popBackStack() })
    }
}
