/*
 * Shows the favorites screen and turns a picked chat into a "chat/{id}/{name}/{type}" route,
 * encoding the name so it stays one path segment.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLEncoder
import ru.calneria.app.ui.favorites.FavoritesScreen

internal class FavoritesRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // An empty chat name is swapped for a fixed fallback. URLEncoder writes spaces as "+",
        // which is rewritten to "%20", so "Team A" becomes "Team%20A", while a literal "+" has
        // already become "%2B".
        FavoritesScreen(
            onBack = { },
            onChatClick = { chatId, chatName, chatType ->
                val safeName = if (chatName.isEmpty()) "Чат" else chatName
                val encodedName = java.net.URLEncoder.encode(safeName, "UTF-8").replace("+", "%20")
                navController.navigate("chat/$chatId/$encodedName/$chatType")
            }
        )
    }
}
