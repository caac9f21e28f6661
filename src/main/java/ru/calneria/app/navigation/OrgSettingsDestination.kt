/*
 * Shows OrgSettingsScreen for the orgId and orgName in the back-stack arguments. Back pops this
 * entry, and creating a subsidiary pushes a new route built from the id the screen supplies.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.OrgSettingsScreen

/**
 * Экран «Настройки организации».
 */
internal class OrgSettingsDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing orgId becomes "" rather than null.
        val orgId = backStackEntry.arguments?.getString("orgId") ?: ""
        // A missing name is passed as "", with no decoding here.
        val orgName = backStackEntry.arguments?.getString("orgName") ?: ""
        // onCreateSubsidiary puts parentId into the route unchanged. For example, parentId 42
        // navigates to createSubsidiary/42.
        OrgSettingsScreen(
            orgId = orgId,
            orgName = orgName,
            onBack = { navController.popBackStack() },
            onCreateSubsidiary = { parentId -> navController.navigate("createSubsidiary/$parentId") }
        )
    }

}
