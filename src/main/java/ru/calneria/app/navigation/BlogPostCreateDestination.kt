/*
 * Implements the composable destination function type itself, so an instance can be handed
 * straight to a navigation graph as the content of the blog post creation route.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.create.BlogPostCreateScreen

internal class BlogPostCreateDestination(
    private val navController: NavHostController,
) : @androidx.compose.runtime.Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @androidx.compose.runtime.Composable
    override fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // This route names its argument blog_id, not camelCase like the chat routes, and a missing
        // value is passed on as an empty string.
        val blogId = be.arguments?.getString("blog_id").orEmpty()
        // The screen receives the whole controller, so it does its own navigation.
        BlogPostCreateScreen(
            blogId = blogId,
            navController = navController,
        )
    }
}
