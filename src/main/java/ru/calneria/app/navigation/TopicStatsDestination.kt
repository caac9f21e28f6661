/*
 * Shows statistics for one source topic, reading sourceTopicId instead of a chat id from the entry
 * and popping the back stack to leave.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.broadcast.TopicStatsScreen

internal class TopicStatsDestination(
    private val navController: NavHostController,
) {

    @androidx.compose.runtime.Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // A missing sourceTopicId is passed on as an empty string.
        val sourceTopicId = be.arguments?.getString("sourceTopicId").orEmpty()
        TopicStatsScreen(
            sourceTopicId = sourceTopicId,
            onBack = { navController.popBackStack() },
        )
    }
}
