/*
 * Shows the form for asking to join a chat, decoding the chat name from the route and returning to
 * the previous screen on back or after a successful submit.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.chats.join_requests.SubmitJoinRequestScreen

internal class SubmitJoinRequestDestination(
    private val navController: NavHostController,
) {

    @androidx.compose.runtime.Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val chatId = be.arguments?.getString("chatId").orEmpty()
        // The name arrives URL-encoded, so My+Chat%21 becomes My Chat!; a malformed escape throws,
        // and the catch shows an empty name instead of crashing.
        val chatName = try {
            URLDecoder.decode(be.arguments?.getString("chatName").orEmpty(), "UTF-8")
        } catch (_: Exception) {
            ""
        }
        // The default applies only when the argument is absent; an empty string is passed on
        // unchanged.
        val privacyMode = be.arguments?.getString("privacyMode") ?: "public_moderated"
        SubmitJoinRequestScreen(
            chatId = chatId,
            chatName = chatName,
            privacyMode = privacyMode,
            onBack = { navController.popBackStack() },
            onSubmitted = { navController.popBackStack() },
        )
    }
}
