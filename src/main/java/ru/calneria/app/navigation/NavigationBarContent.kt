/*
 * Draws one bottom-bar item per entry in bottomNavItems and marks an item selected when its route
 * equals currentRoute.
 */
package ru.calneria.app.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

@Composable
fun RowScope.NavigationBarContent(
    currentRoute: String,
    navController: androidx.navigation.NavHostController
) {
    bottomNavItems.forEach { item ->
        NavigationBarItem(
            selected = currentRoute == item.route,
            onClick = {
                navController.navigate(item.route) {
                    // Popping to the start destination with saveState, combined with
                    // launchSingleTop and restoreState, keeps a single copy of each tab and
                    // restores that tab's earlier stack when it is chosen again.
                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            },
            icon = { Icon(item.icon, item.label) },
            label = null
        )
    }
}
