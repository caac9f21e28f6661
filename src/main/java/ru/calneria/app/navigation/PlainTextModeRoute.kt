/*
 * Opens the plain text mode editor for a blog, reading its blog id and an optional post id from
 * the route arguments.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.create.PlainTextModeScreen

internal class PlainTextModeRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing blog_id becomes an empty string.
        val blogId = entry.arguments?.getString("blog_id") ?: ""
        // An empty or missing post_id becomes null; "" gives null while "42" passes through.
        val postId = entry.arguments?.getString("post_id")?.takeIf { it.isNotEmpty() }
        PlainTextModeScreen(blogId, postId, navController)
    }
}
