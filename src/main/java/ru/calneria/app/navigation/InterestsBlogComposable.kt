/*
 * Opens the interests picker in blog mode, first fetching the blog's current topic ids so the
 * picker starts with them preselected. A loading spinner shows until the fetch settles. After that
 * the picker renders with the loaded ids, or with an empty list if the blog has no topics or the
 * request threw.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.ui.interests.InterestsPickerScreen
import ru.calneria.app.ui.interests.InterestsPickerViewModel

internal class InterestsBlogComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val blogId = be.arguments?.getString("blog_id") ?: ""
        // Null means the fetch has not finished yet. Any list, even an empty one, means it has.
        var topicIds by remember { mutableStateOf<List<Int>?>(null) }
        var loadFailed by remember { mutableStateOf(false) }
        // Load the blog's current topics; on failure start with an empty selection
        LaunchedEffect(blogId) {
            try {
                topicIds = ApiEndpoints.blogGet(blogId).topicIds ?: emptyList()
            } catch (_: Exception) {
                topicIds = emptyList()
                loadFailed = true
            }
        }
        // Returning early after drawing the spinner skips the picker. Once topicIds is set,
        // recomposition reaches the picker with the loaded ids.
        val ids = topicIds ?: run {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return
        }
        InterestsPickerScreen(mode = InterestsPickerViewModel.Mode.BLOG, navController = navController, blogId = blogId, initialTopicIds = ids)
    }
}
