/*
 * Reads the chat id, URL-decoded name and type from the back stack entry, shows the chat info
 * screen with them, and maps each of its callbacks to a navigation call. Names placed in a route
 * are URL-encoded, with a fallback label when they are empty. Ids are inserted as they are.
 * Leaving or deleting the chat pops back to the chatList destination but keeps chatList itself on
 * the stack.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import java.net.URLEncoder
import ru.calneria.app.ui.chats.ChatInfoScreen

/** Информация о чате/группе/канале. */
internal class ChatInfoDestination(
    private val navController: NavHostController,
) {
    /**
     * Builds the chat info screen from the back stack entry's arguments; scope is not read.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val chatId: String = entry.arguments?.getString("chatId") ?: ""
        // Both a missing argument and a decoding failure give the fallback "Чат". A present but
        // empty argument decodes to an empty string, which the ifEmpty calls below replace before
        // encoding.
        val chatName: String = try {
            URLDecoder.decode(entry.arguments?.getString("chatName") ?: "Чат", "UTF-8")
        } catch (e: Exception) { "Чат" }
        // A missing type defaults to "direct". The same value goes unencoded into the mediaGallery
        // query as ct.
        val chatType: String = entry.arguments?.getString("chatType") ?: "direct"
        // Shadows the field with the same controller, so the lambdas below capture this local.
        val navController = navController

        // The media gallery callback ignores its second argument and always uses this
        // destination's chatName and chatType. URLEncoder turns a space into "+", so "A B" travels
        // as cn=A+B.
        ChatInfoScreen(
            chatId = chatId,
            chatName = chatName,
            chatType = chatType,
            onBack = { navController.popBackStack() },
            onUserClick = { uid, name ->
                val enc = URLEncoder.encode(name.ifEmpty { "Пользователь" }, "UTF-8")
                navController.navigate("profileView/$uid/$enc")
            },
            onMediaGallery = { cid, _ ->
                val cnEnc = URLEncoder.encode(chatName.ifEmpty { "Чат" }, "UTF-8")
                navController.navigate("mediaGallery/$cid/all?cn=$cnEnc&ct=$chatType")
            },
            onChatRoles = { navController.navigate("chatRoles/$chatId") },
            onChatAdminLog = { navController.navigate("chatAdminLog/$chatId") },
            onChatBans = { navController.navigate("chatBans/$chatId") },
            onChatMutes = { navController.navigate("chatMutes/$chatId") },
            onChatSettings = {
                val cnEnc = URLEncoder.encode(chatName.ifEmpty { "Чат" }, "UTF-8")
                navController.navigate("chatSettings/$chatId?initialTab=this_chat&chatName=$cnEnc")
            },
            onSubscriptionsOutgoing = { cid ->
                navController.navigate("outgoingSubscriptions/$cid")
            },
            onSubscriptionsIncoming = { cid ->
                navController.navigate("incomingSubscriptions/$cid")
            },
            onSubmitJoinRequest = { privacyMode ->
                val cnEnc = URLEncoder.encode(chatName.ifEmpty { "Чат" }, "UTF-8")
                navController.navigate("submitJoinRequest/$chatId/$cnEnc/$privacyMode")
            },
            // The chat deleted or left: its own screen is left too, back to the chat list.
            onChatLeft = { navController.popBackStack("chatList", inclusive = false) },
        )
    }
}
