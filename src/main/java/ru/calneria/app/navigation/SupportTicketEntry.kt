/*
 * Opens one support ticket, using the id from the ticket_id argument. The screen gets the
 * navigation controller itself instead of a back callback.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.support.SupportTicketScreen

internal class SupportTicketEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument or bundle yields an empty ticket id, passed on as is.
        val ticketId = backStackEntry.arguments?.getString("ticket_id") ?: ""
        SupportTicketScreen(
            ticketId = ticketId,
            navController = navController,
        )
    }
}
