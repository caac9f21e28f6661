/*
 * Shows the proxy settings screen for its destination; the screen's back action pops this entry
 * off the navigation back stack, and no arguments are read.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.settings.ProxySettingsScreen

internal class ProxySettingsEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProxySettingsScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
