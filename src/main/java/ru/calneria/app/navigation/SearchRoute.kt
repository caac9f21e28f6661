/*
 * Shows the search screen and sends each kind of result to a chat route. The chat name is encoded
 * into one path segment, and search is removed from the back stack.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLEncoder
import ru.calneria.app.ui.chats.SearchScreen

internal class SearchRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Every callback applies the same naming rule: an empty name becomes a fixed fallback, and
        // URLEncoder's "+" for spaces is rewritten to "%20". Direct messages always use the fixed
        // type "direct".
        SearchScreen(
            onBack = { navController.popBackStack() },
            onOpenDm = { chatId, chatName ->
                val safeName = if (chatName.isEmpty()) "Чат" else chatName
                navController.navigate("chat/$chatId/${URLEncoder.encode(safeName, "UTF-8").replace("+", "%20")}/direct") {
                    // popUpTo with inclusive drops the search entry, so back from the opened chat
                    // skips search and returns to whatever lay beneath it.
                    popUpTo("search") { inclusive = true }
                }
            },
            onOpenChat = { chatId, chatName, chatType ->
                val safeName = if (chatName.isEmpty()) "Чат" else chatName
                navController.navigate("chat/$chatId/${URLEncoder.encode(safeName, "UTF-8").replace("+", "%20")}/$chatType") {
                    popUpTo("search") { inclusive = true }
                }
            },
            onOpenChatAtMessage = { chatId, chatName, chatType, msgId ->
                val safeName = if (chatName.isEmpty()) "Чат" else chatName
                navController.navigate("chat/$chatId/${URLEncoder.encode(safeName, "UTF-8").replace("+", "%20")}/$chatType?focus=$msgId") {
                    // The message id rides as the "focus" query parameter, e.g.
                    // "chat/7/Team%20A/group?focus=42".
                    popUpTo("search") { inclusive = true }
                }
            }
        )
    }
}
