/*
 * Opens the folder editor for the id in the folderId argument and pops this entry off the back
 * stack when the editor goes back.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.folders.FolderEditorScreen

internal class FolderEditorEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val folderId = backStackEntry.arguments?.getString("folderId") ?: ""
        // An absent argument and an empty one both reach the screen as null, so the screen cannot
        // tell them apart.
        FolderEditorScreen(
            folderId = folderId.takeIf { it.isNotEmpty() },
            onBack = { navController.popBackStack() },
        )
    }
}
