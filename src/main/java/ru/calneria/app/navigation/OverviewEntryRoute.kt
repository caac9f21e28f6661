package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import java.net.URLEncoder
import ru.calneria.app.ui.business.overview.OverviewEntryScreen

internal class OverviewEntryRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val orgId = be.arguments?.getString("orgId") ?: ""
        val orgName = try {
            URLDecoder.decode(be.arguments?.getString("orgName") ?: "", "UTF-8")
        } catch (e: Exception) {
            ""
        }
        OverviewEntryScreen(
            orgId = orgId,
            orgName = orgName,
            onGotoOrganization = {
                val encodedName = try {
                    URLEncoder.encode(orgName, "UTF-8")
                } catch (e: Exception) {
                    ""
                }
                navController.navigate("bizOverview/$orgId/$encodedName")
            },
            onBack = { navController.popBackStack() }
        )
    }
}
