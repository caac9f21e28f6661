/*
 * Shows the vacancies screen for the organization named in the back-stack arguments, defaulting
 * missing ones to empty strings. Back pops, and vacancy creation navigates to a route built from
 * the screen's value.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.VacanciesScreen

internal class VacanciesRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val orgId = be.arguments?.getString("orgId") ?: ""
        val orgName = be.arguments?.getString("orgName") ?: ""
        // The value passed to onCreateVacancy goes into "createVacancy/$it" unencoded, unlike the
        // chat names in FavoritesRoute and SearchRoute.
        VacanciesScreen(
            orgId = orgId,
            orgName = orgName,
            onBack = { navController.popBackStack() },
            onCreateVacancy = { navController.navigate("createVacancy/$it") }
        )
    }
}
