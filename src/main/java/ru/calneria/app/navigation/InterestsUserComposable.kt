/*
 * Opens the interests picker in user mode for the current account. Unlike the blog route, it needs
 * no route arguments, blog id or preselected topics, so the back stack entry goes unused.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.interests.InterestsPickerScreen
import ru.calneria.app.ui.interests.InterestsPickerViewModel

internal class InterestsUserComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        InterestsPickerScreen(mode = InterestsPickerViewModel.Mode.USER, navController = navController)
    }
}
