/*
 * Opens the blog post editor for the blog in the blog_id argument, optionally for the post in
 * post_id. The screen gets the navigation controller itself.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.editor.MobileEditorScreen

internal class MobileEditorEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing blog_id becomes an empty string, unlike post_id, which becomes null.
        val blogId = backStackEntry.arguments?.getString("blog_id") ?: ""
        // A missing post_id and an empty one both yield null, so only a non-empty id reaches the
        // screen as an existing post.
        val pid = backStackEntry.arguments?.getString("post_id")?.takeIf { it.isNotEmpty() }
        MobileEditorScreen(
            blogId = blogId,
            existingPostId = pid,
            navController = navController,
        )
    }
}
