/*
 * Shows the organization invites screen for its destination; going back from it pops this entry
 * off the navigation back stack, and no arguments are read.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.OrgInvitesScreen

internal class OrgInvitesEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        OrgInvitesScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
