/*
 * Shows the join requests screen for the chat id and URL-decoded name from the entry. Back pops
 * the stack. Opening a profile pushes profileView with the user id and a fixed, encoded
 * placeholder name, because the callback receives only the id.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import java.net.URLEncoder
import ru.calneria.app.ui.chats.join_requests.JoinRequestsScreen

/** {@code joinRequests/{chatId}/{chatName}} — заявки на вступление в канал/группу. */
internal class JoinRequestsDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val chatId: String = entry.arguments?.getString("chatId") ?: ""
        // Unlike the chat info and chat settings destinations, a missing or undecodable name stays
        // an empty string rather than becoming a fallback label.
        val chatName: String = try {
            URLDecoder.decode(entry.arguments?.getString("chatName") ?: "", "UTF-8")
        } catch (e: Exception) { "" }
        val navController = navController

        // Every profile opened from here gets the name segment "Пользователь", URL-encoded,
        // whoever the requester is.
        JoinRequestsScreen(
            chatId = chatId,
            chatName = chatName,
            onBack = { navController.popBackStack() },
            onOpenProfile = { uid ->
                val enc = URLEncoder.encode("Пользователь", "UTF-8")
                navController.navigate("profileView/$uid/$enc")
            },
        )
    }
}
