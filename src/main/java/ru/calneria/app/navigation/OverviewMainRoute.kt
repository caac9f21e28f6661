/*
 * Shows the main overview for an organization. A request opens its own route, and leaving pops the
 * back stack down through the entry route that led into the overview.
 */
package ru.calneria.app.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.overview.OverviewMainScreen

internal class OverviewMainRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val orgId = be.arguments?.getString("orgId") ?: ""
        // Both values default to empty strings and are reused unchanged to rebuild the pop target
        // below.
        val orgName = be.arguments?.getString("orgName") ?: ""
        // The pop target is rebuilt from orgId and the Uri-encoded orgName, the same encoding
        // OverviewEntryRoute applies when it navigates onward, so both routes build the name
        // segment the same way.
        OverviewMainScreen(
            orgId = orgId,
            orgName = orgName,
            onGoRequest = { reqId -> navController.navigate("bizOverviewRequest/$reqId") },
            onLeft = {
                val encodedName = Uri.encode(orgName)
                // Leaves the overview flow, dropping the entry screen as well
                navController.popBackStack(
                    route = "bizOverviewEntry/$orgId/$encodedName",
                    inclusive = true
                )
            }
        )
    }
}
