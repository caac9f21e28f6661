package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.content_folders.ContentFoldersScreen

internal class ContentFoldersEntry(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {

    /**
     * The screen gets the whole controller, so ContentFoldersScreen decides where its folder list
     * navigates; this entry passes no arguments.
     */
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        ContentFoldersScreen(
            navController = navController,
        )
    }
}
