package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.my_blogs.MyBlogsScreen

internal class AppNavigationDestination7 (
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer?, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer?,
        changed: Int,
    ) {
        // The controller is passed directly and no back-stack arguments are read; navigation from
        // this screen goes through it.
        MyBlogsScreen(navController)
    }

}
