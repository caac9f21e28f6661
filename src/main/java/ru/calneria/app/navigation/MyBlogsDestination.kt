/*
 * Wraps MyBlogsScreen as a navigation destination, and each invocation renders it with the held
 * controller.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.my_blogs.MyBlogsScreen

internal class MyBlogsDestination (
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Scope and back-stack entry are ignored, so this route reads no arguments.
        MyBlogsScreen(navController)
    }

}
