package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.feed.BlogFeedScreen

internal class BlogFeedDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The whole controller is handed over, so the feed does its own navigation. The scope and
        // entry arguments are not read.
        BlogFeedScreen(navController)
    }

}
