package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.folders.FolderEditorScreen

internal class FolderEditorEntry(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {

    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, composer: Composer, changed: Int) {
        // A missing folderId and an empty one both reach the editor as null, so the screen never
        // receives an empty ID.
        val folderId = backStackEntry.arguments?.getString("folderId") ?: ""
        FolderEditorScreen(
            folderId = folderId.takeIf { it.isNotEmpty() },
            onBack = { navController.popBackStack() },
        )
    }
}
