/*
 * Hosts the contacts list and maps each of its actions to a navigation call: back, contact groups,
 * friends, or a contact's detail page.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import android.net.Uri
import ru.calneria.app.ui.contacts.ContactsScreen

internal class ContactsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The display name is percent-encoded so it fits one segment of
        // contactDetail/{userId}/{name}; the detail route reads it back already decoded.
        ContactsScreen(
            onBack = { navController.popBackStack() },
            onContactGroups = { navController.navigate("contactGroups") },
            onOpenFriends = { navController.navigate("friends") },
            onContactClick = { f ->
                val encoded = Uri.encode(f.displayName)
                navController.navigate("contactDetail/${f.userId}/$encoded")
            },
        )
    }
}
