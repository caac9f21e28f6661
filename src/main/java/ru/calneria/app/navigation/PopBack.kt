/*
 * Pops the top destination off the given controller's back stack.
 */
package ru.calneria.app.navigation

import androidx.navigation.NavHostController

internal suspend fun popBack(navController: NavHostController) {
    navController.popBackStack()
}
