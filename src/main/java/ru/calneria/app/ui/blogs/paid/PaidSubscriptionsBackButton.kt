/*
 * Icon button that pops the navigation back stack when tapped, drawing its icon from a shared
 * composable lambda defined for the paid subscriptions screen.
 */
package ru.calneria.app.ui.blogs.paid

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class PaidSubscriptionsBackButton(
    private val navController: NavController,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { navController.popBackStack() },
            content = `ComposableSingletons$PaidSubscriptionsScreenKt`.`lambda-2`,
        )
    }
}
