/*
 * Shows OrgDocsAuditScreen for the orgId route argument and pops the back stack when the screen
 * goes back.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.calneria.app.ui.docs.OrgDocsAuditScreen

class OrgDocsAuditComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // Unlike in the document list, an absent orgId is replaced with an empty string instead of
        // staying null.
        val orgId = be.arguments?.getString("orgId") ?: ""
        OrgDocsAuditScreen(
            orgId = orgId,
            onBack = { navController.popBackStack() }
        )
    }
}
