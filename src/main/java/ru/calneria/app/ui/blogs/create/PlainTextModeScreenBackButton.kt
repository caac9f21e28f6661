/*
 * Draws an icon button that pops the navigation back stack on each click, wrapped as a composable
 * function object that holds the NavController it acts on.
 */
package ru.calneria.app.ui.blogs.create

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

private class PlainTextModeScreenBackButton(
    val navController: NavController,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = { navController.popBackStack() },
            content = PlainTextModeScreenSingletons.lambda_2
        )
    }
}
