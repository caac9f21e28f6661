/*
 * Wraps the blog-creation screen as a navigation destination, passing the shared controller
 * straight through.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.create_blog.CreateBlogScreen

internal class CreateBlogDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The scope and entry arguments go unread, and the screen does its own navigation with the
        // controller.
        CreateBlogScreen(navController)
    }

}
