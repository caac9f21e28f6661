package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import java.net.URLEncoder
import ru.calneria.app.ui.business.overview.OverviewMainScreen

internal class OverviewMainRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val orgId = be.arguments?.getString("orgId") ?: ""
        val orgName = try {
            URLDecoder.decode(be.arguments?.getString("orgName") ?: "", "UTF-8")
        } catch (e: Exception) {
            ""
        }
        OverviewMainScreen(
            orgId = orgId,
            orgName = orgName,
            onGoRequest = { reqId -> navController.navigate("bizOverviewRequest/$reqId") },
            onLeft = {
                val encodedName = try {
                    URLEncoder.encode(orgName, "UTF-8")
                } catch (e: Exception) {
                    ""
                }
                // Leaves the overview flow, dropping the entry screen as well
                navController.popBackStack(
                    route = "bizOverviewEntry/$orgId/$encodedName",
                    inclusive = true
                )
            }
        )
    }
}
