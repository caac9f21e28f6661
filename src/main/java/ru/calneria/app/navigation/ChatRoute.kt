/*
 * Builds the chat screen from the back stack arguments and connects each of its callbacks to a
 * navigation route or to starting a call. Names sent on to other routes are percent-encoded as
 * UTF-8 first. Empty names are replaced with "Чат", "Абонент" or "Пользователь" before encoding.
 * Audio and video calls start in coroutines launched from a fresh MainScope. A video call is
 * refused with a toast while the fallback flag is set.
 */
package ru.calneria.app.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ru.calneria.app.transport.FallbackMode
import ru.calneria.app.ui.chats.ChatScreen

/** Экран чата. */
class ChatRoute(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing chatId becomes an empty string.
        val chatId = backStackEntry.arguments?.getString("chatId") ?: ""
        // Names are URL-encoded by the navigate calls in this class and arrive already decoded
        // by Navigation. A missing name falls back to "Чат".
        val chatName = backStackEntry.arguments?.getString("chatName") ?: "Чат"
        val chatType = backStackEntry.arguments?.getString("chatType") ?: "direct"
        // An empty "focus" value is turned into null, the same as a missing one, so ChatScreen
        // gets no message to focus.
        val focusMessageId = backStackEntry.arguments?.getString("focus")?.takeIf { it.isNotEmpty() }

        // The pinned-messages callback uses only the chat id and ignores its other two arguments.
        // The settings callback adds "&anchorSection=..." only for a non-blank anchor, so null or
        // "  " gives a route that ends with the chatName parameter.
        ChatScreen(
            chatId = chatId,
            chatName = chatName,
            chatType = chatType,
            onBack = { navController.popBackStack() },
            onNavigateToProfile = { userId, displayName ->
                val encodedName = java.net.URLEncoder.encode(displayName.ifEmpty { "Пользователь" }, "UTF-8")
                navController.navigate("profileView/$userId/$encodedName")
            },
            onNavigateToChatInfo = { chatIdParam, chatNameParam, chatTypeParam ->
                val encodedName = java.net.URLEncoder
                    .encode(chatNameParam.ifEmpty { "Чат" }, "UTF-8")
                navController.navigate("chatInfo/$chatIdParam/$encodedName/$chatTypeParam")
            },
            onAudioCall = { callChatId: String, callChatName: String ->
                val encodedName = java.net.URLEncoder.encode(callChatName.ifEmpty { "Абонент" }, "UTF-8")
                MainScope().launch {
                    // Each tap launches in a new MainScope, so the call start is not tied to this
                    // composable and continues after the screen leaves composition. Both the
                    // encoded and the raw name are passed along.
                    startAudioCall(
                        callChatId,
                        navController,
                        encodedName,
                        context,
                        callChatName,
                    )
                }
            },
            onVideoCall = { callChatId: String, callChatName: String ->
                if (FallbackMode.onBackup.value) {
                    // When the fallback flag is true, only this toast is shown and no video call
                    // starts. The audio path has no such check.
                    android.widget.Toast.makeText(
                        context,
                        "В медленном режиме видеозвонки недоступны. Попробуйте аудио-звонок.",
                        android.widget.Toast.LENGTH_LONG,
                    ).show()
                } else {
                    val encodedName = java.net.URLEncoder.encode(callChatName.ifEmpty { "Абонент" }, "UTF-8")
                    // Like the audio path, this creates a fresh MainScope for every call request.
                    MainScope().launch {
                        startVideoCall(
                            callChatId,
                            navController,
                            encodedName,
                            context,
                            callChatName,
                        )
                    }
                }
            },
            onForwardMessage = { sourceChatId: String, messageId: String ->
                navController.navigate("forwardMessage/${sourceChatId}/${messageId}")
            },
            onNavigateToPinnedMessages = { pinnedChatId: String, _: String, _: String ->
                navController.navigate("pinnedMessages/$pinnedChatId")
            },
            onNavigateToStickerPacks = {
                navController.navigate("stickerPackManager")
            },
            onNavigateToChatTopics = { topicsChatId: String ->
                navController.navigate("chatTopics/$topicsChatId")
            },
            onNavigateToTopicStats = { statsTopicId: String ->
                navController.navigate("topicStats/$statsTopicId")
            },
            onNavigateToMembersChat = { memberChatId: String, memberChatName: String, memberChatType: String ->
                navController.navigate("chat/${memberChatId}/${java.net.URLEncoder.encode(memberChatName.ifEmpty { "Чат" }, "UTF-8").replace("+", "%20")}/$memberChatType") {
                    // Only this route also replaces "+" with "%20" in the name, so "a b" becomes
                    // "a%20b" instead of "a+b". Popping up to this entry inclusively removes the
                    // current chat, so the member chat replaces it instead of stacking on top of
                    // it.
                    popUpTo(backStackEntry.destination.id) { inclusive = true }
                    // If the target route is already on top of the stack, no second copy is
                    // pushed.
                    launchSingleTop = true
                }
            },
            onNavigateToChatSettings = { settingsChatId: String, settingsChatName: String, initialTab: String, anchorSection: String? ->
                val encodedName = java.net.URLEncoder.encode(settingsChatName.ifEmpty { "Чат" }, "UTF-8")
                val anchor = if (anchorSection.isNullOrBlank()) "" else "&anchorSection=$anchorSection"
                navController.navigate("chatSettings/$settingsChatId?initialTab=$initialTab&chatName=$encodedName$anchor")
            },
            focusMessageId = focusMessageId,
        )
    }
}
