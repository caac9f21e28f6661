/*
 * Opens the feed of one content folder, using the id taken from the entry's folder_id argument.
 * The screen gets the navigation controller itself rather than a back callback.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.content_folders.ContentFolderFeedScreen

internal class ContentFolderFeedEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument or bundle yields an empty id, which is passed on unchanged.
        val folderId = backStackEntry.arguments?.getString("folder_id") ?: ""
        ContentFolderFeedScreen(
            folderId = folderId,
            navController = navController,
        )
    }
}
