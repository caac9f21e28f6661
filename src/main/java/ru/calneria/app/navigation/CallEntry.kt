/*
 * Builds the call screen for a navigation destination. It reads a call id, a URL-encoded peer name
 * and three boolean flags from the back-stack entry's arguments and passes them to CallScreen.
 * Ending the call pops this entry off the back stack.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import ru.calneria.app.ui.calls.CallScreen

internal class CallEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val callId = backStackEntry.arguments?.getString("callId") ?: ""
        // A peer name that fails to decode, such as one with a malformed percent sequence, becomes
        // an empty string instead of throwing during composition. A '+' decodes to a space.
        val peerName = try {
            URLDecoder.decode(backStackEntry.arguments?.getString("peerName") ?: "", "UTF-8")
        } catch (_: Exception) { "" }
        // Bundle.getBoolean already returns false for an absent key, so the elvis only matters
        // when the argument bundle itself is null.
        val isIncoming = backStackEntry.arguments?.getBoolean("isIncoming") ?: false
        val isVideo = backStackEntry.arguments?.getBoolean("isVideo") ?: false
        val autoAccept = backStackEntry.arguments?.getBoolean("autoAccept") ?: false

        CallScreen(
            callId = callId,
            peerName = peerName,
            isIncoming = isIncoming,
            isVideo = isVideo,
            autoAccept = autoAccept,
            onEnd = { navController.popBackStack() }
        )
    }
}
