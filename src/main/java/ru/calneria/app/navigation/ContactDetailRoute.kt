/*
 * Renders the contact detail destination from its back-stack arguments and wires the screen's back
 * and open-chat actions to the navigation controller.
 */
package ru.calneria.app.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.contacts.ContactDetailScreen

internal class ContactDetailRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing userId yields an empty string, not null, so the screen always gets a non-null
        // id.
        val userId = entry.arguments?.getString("userId") ?: ""
        // Navigation has already decoded the path argument; an empty name becomes null.
        val displayName = entry.arguments?.getString("name")?.takeIf { it.isNotEmpty() }
        // The chat name goes through Uri.encode so a name like "A/B" stays in one path segment as
        // "A%2FB".
        ContactDetailScreen(
            userId = userId,
            initialDisplayName = displayName,
            onBack = { navController.popBackStack() },
            onOpenChat = { chatId, name -> navController.navigate("chat/$chatId/${Uri.encode(name)}/direct") },
        )
    }
}
