package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.feed.BlogFeedScreen

internal class AppNavigationDestination6 (
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer?, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer?,
        changed: Int,
    ) {
        // The whole controller is handed over, so the feed does its own navigation. The scope,
        // entry and composer arguments are not read.
        BlogFeedScreen(navController)
    }

}
