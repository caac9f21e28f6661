/*
 * Shows the settings screen for the blog named by the route's blog_id argument, passing the
 * controller so the screen can navigate onward.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.settings.BlogSettingsScreen

internal class BlogSettingsComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // An absent id becomes an empty string, as in the blog view route.
        val blogId = be.arguments?.getString("blog_id") ?: ""
        BlogSettingsScreen(blogId, navController)
    }
}
