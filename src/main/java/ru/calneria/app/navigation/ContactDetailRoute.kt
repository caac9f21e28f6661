package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.contacts.ContactDetailScreen

internal class ContactDetailRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing userId becomes an empty string, not null.
        val userId = entry.arguments?.getString("userId") ?: ""
        // Undoes the URLEncoder step in ContactsRoute, e.g. "a+b%2Fc" gives "a b/c"; an empty
        // result becomes null.
        val displayName = entry.arguments?.getString("name")?.let {
            URLDecoder.decode(it, "UTF-8")
        }?.takeIf { it.isNotEmpty() }
        ContactDetailScreen(
            userId = userId,
            initialDisplayName = displayName,
            onBack = { navController.popBackStack() },
        )
    }
}
