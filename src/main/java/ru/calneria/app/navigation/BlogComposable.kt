/*
 * Shows the blog view screen for the blog named by the route's blog_id argument.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.blog_view.BlogScreen

internal class BlogComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // A missing argument bundle or blog_id falls back to an empty string, never null.
        val blogId = be.arguments?.getString("blog_id") ?: ""
        BlogScreen(blogId, navController)
    }
}
