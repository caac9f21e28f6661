package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.editor.MobileEditorScreen

internal class MobileEditorEntry(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {

    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, composer: Composer, changed: Int) {
        val blogId = backStackEntry.arguments?.getString("blog_id") ?: ""
        // An empty or missing post_id becomes null. blog_id stays an empty string when absent, so
        // only the post ID is optional.
        val pid = backStackEntry.arguments?.getString("post_id")?.takeIf { it.isNotEmpty() }
        MobileEditorScreen(
            blogId = blogId,
            postId = pid,
            navController = navController,
        )
    }
}
