/*
 * Shows the call settings screen for its destination and wires the screen's back action to popping
 * this entry off the navigation back stack.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.settings.CallSettingsScreen

internal class CallSettingsEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CallSettingsScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
