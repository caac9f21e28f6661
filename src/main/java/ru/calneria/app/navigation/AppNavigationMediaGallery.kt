package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLEncoder
import ru.calneria.app.ui.chats.MediaGalleryScreen

internal class AppNavigationMediaGallery(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // Absent arguments fall back to defaults: empty chat ID and name, media type "images",
        // chat type "direct".
        val galleryChatId = backStack.arguments?.getString("chatId") ?: ""
        val mediaType = backStack.arguments?.getString("mediaType") ?: "images"
        val chatName = backStack.arguments?.getString("cn") ?: ""
        val chatType = backStack.arguments?.getString("ct") ?: "direct"
        // Opening a message pushes the chat above the gallery, with focus set to the message ID; a
        // received name is URL-encoded again before it goes into the path.
        MediaGalleryScreen(
            galleryChatId, mediaType,
            onBack = { navController.popBackStack() },
            onGotoMessage = { targetChatId, messageId ->
                // Without a chat name, fall back to a generic URL-encoded title
                val name = URLEncoder.encode(if (chatName.isNotEmpty()) chatName else "Чат", "UTF-8").replace("+", "%20")
                navController.navigate("chat/$targetChatId/$name/$chatType?focus=$messageId")
            }
        )
    }
}
