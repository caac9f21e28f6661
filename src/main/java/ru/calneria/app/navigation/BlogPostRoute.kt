/*
 * Reads the post identifier from the back stack entry and shows the post screen, passing along the
 * same controller for any later navigation.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.post.BlogPostScreen

/** Экран просмотра одиночного поста блога. */
class BlogPostRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing "post_id" argument becomes an empty string rather than null.
        val postId = backStackEntry.arguments?.getString("post_id").orEmpty()
        BlogPostScreen(
            postId = postId,
            navController = navController,
        )
    }
}
