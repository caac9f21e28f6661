package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.business.RequestsScreen

internal class RequestsRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val orgId = be.arguments?.getString("orgId") ?: ""
        // Same decoding as the other business routes. A missing or malformed name ends up as an
        // empty string rather than an exception.
        val orgName = try {
            URLDecoder.decode(be.arguments?.getString("orgName") ?: "", "UTF-8")
        } catch (e: Exception) {
            ""
        }
        RequestsScreen(
            orgId = orgId,
            orgName = orgName,
            onBack = { navController.popBackStack() }
        )
    }
}
