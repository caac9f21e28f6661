/*
 * Shows the content folders screen for its destination, handing it the navigation controller
 * itself instead of a back callback, with no arguments read from the entry.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.content_folders.ContentFoldersScreen

internal class ContentFoldersEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ContentFoldersScreen(
            navController = navController,
        )
    }
}
