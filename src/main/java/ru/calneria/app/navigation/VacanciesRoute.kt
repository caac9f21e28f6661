package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.business.VacanciesScreen

internal class VacanciesRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val orgId = be.arguments?.getString("orgId") ?: ""
        // The name arrives URL-encoded in the route. If an escape sequence is malformed, decode
        // throws and the screen shows an empty name.
        val orgName = try {
            URLDecoder.decode(be.arguments?.getString("orgName") ?: "", "UTF-8")
        } catch (e: Exception) {
            ""
        }
        VacanciesScreen(
            orgId = orgId,
            orgName = orgName,
            onBack = { navController.popBackStack() }
        )
    }
}
