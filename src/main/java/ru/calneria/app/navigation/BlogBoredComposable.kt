/*
 * Wraps BlogBoredScreen as a navigation destination; invoke ignores its scope and back stack entry
 * and passes the held controller straight to the screen.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.calneria.app.ui.blogs.bored.BlogBoredScreen

class BlogBoredComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        BlogBoredScreen(navController = navController)
    }
}
