/*
 * Shows the overview entry screen for one organization, read from the back-stack arguments, and
 * leads either back or on to the main overview route for the same organization.
 */
package ru.calneria.app.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.overview.OverviewEntryScreen

internal class OverviewEntryRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val orgId = be.arguments?.getString("orgId") ?: ""
        // Missing arguments fall back to empty strings, which still build a route, e.g.
        // "bizOverview//" when both are empty.
        val orgName = be.arguments?.getString("orgName") ?: ""
        // Uri.encode escapes spaces and slashes, e.g. "A/B" becomes "A%2FB", so the name stays a
        // single path segment of the onward route.
        OverviewEntryScreen(
            orgId = orgId,
            orgName = orgName,
            onGotoOrganization = {
                val encodedName = Uri.encode(orgName)
                navController.navigate("bizOverview/$orgId/$encodedName")
            },
            onBack = { navController.popBackStack() }
        )
    }
}
