/*
 * Shows topic management for one chat and binds a TopicsViewModel to it. The ViewModel is fetched
 * from the current ViewModelStoreOwner under a key built from the chat id, then bound to that chat
 * in an effect before the screen uses it.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.topics.TopicManagementScreen
import ru.calneria.app.ui.chats.topics.TopicsViewModel

internal class TopicManagementDestination(
    private val navController: NavHostController,
) {

    @androidx.compose.runtime.Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val chatId = be.arguments?.getString("chatId").orEmpty()
        // The key gives each chat its own instance in the same store: chat 42 maps to topics:42,
        // so moving between chats does not reuse another chat's topics.
        val key = "topics:$chatId"
        // Composition fails here at once if nothing provides a store owner, since the ViewModel
        // cannot be stored anywhere.
        val owner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        // The owner's default extras are forwarded when it has them, so a factory needing them can
        // build the ViewModel; any other owner gets empty extras.
        val creationExtras = if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
        val topicsViewModel: TopicsViewModel = viewModel(
            viewModelStoreOwner = owner,
            key = key,
            extras = creationExtras,
        )
        // Runs bindChat when the screen enters composition and again only when chatId changes, not
        // on every recomposition.
        LaunchedEffect(chatId) { topicsViewModel.bindChat(chatId) }
        TopicManagementScreen(
            chatId = chatId,
            onBack = { navController.popBackStack() },
            viewModel = topicsViewModel,
        )
    }
}
