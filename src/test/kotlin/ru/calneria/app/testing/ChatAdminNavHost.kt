/*
 * Builds a NavHost of the chat administration routes, so that a test can open any admin screen
 * directly by passing its route pattern as start. Each entry hands nav to its destination object
 * and calls it with the composable scope and the back stack entry. Required arguments come from
 * args and the rest from optional. Their default is the empty string, not the null that
 * AreaNavHost uses, so screens here read a missing value as "".
 */
package ru.calneria.app.testing

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ru.calneria.app.navigation.AdminLogDestination
import ru.calneria.app.navigation.AppNavigationMutesList
import ru.calneria.app.navigation.BansListDestination
import ru.calneria.app.navigation.BundleSettingsDestination
import ru.calneria.app.navigation.ChatSettingsDestination
import ru.calneria.app.navigation.IncomingSubscriptionsDestination
import ru.calneria.app.navigation.InviteLinksDestination
import ru.calneria.app.navigation.JoinRequestsDestination
import ru.calneria.app.navigation.OutgoingSubscriptionsDestination
import ru.calneria.app.navigation.PrivatePairedVisibilityDestination
import ru.calneria.app.navigation.RoleEditorDestination
import ru.calneria.app.navigation.RolesListDestination
import ru.calneria.app.navigation.SubmitJoinRequestDestination
import ru.calneria.app.navigation.TopicManagementDestination
import ru.calneria.app.navigation.TopicStatsDestination

/**
 * The chat administration routes of navigation/AppNavigation.kt, each through the same destination
 * class, so that a test starts at its screen ([start]) where the hub starts at the chat list.
 */
@Composable
fun ChatAdminNavHost(start: String, nav: NavHostController = rememberNavController()) {
    // Builds one required string argument per name, in the order given.
    fun args(vararg names: String) = names.map { navArgument(it) { type = NavType.StringType } }
    // Each optional argument defaults to the empty string and is not nullable. A route without its
    // query part still matches: for example, chatSettings/5 gets initialTab, anchorSection and
    // chatName all set to "".
    fun optional(vararg names: String) = names.map { navArgument(it) { type = NavType.StringType; defaultValue = "" } }
    NavHost(nav, startDestination = start) {
        composable(
            "chatSettings/{chatId}?initialTab={initialTab}&anchorSection={anchorSection}&chatName={chatName}",
            args("chatId") + optional("initialTab", "anchorSection", "chatName"),
        ) { ChatSettingsDestination(nav)(this, it) }
        composable("bundleSettings/{chatId}", args("chatId")) { BundleSettingsDestination(nav)(this, it) }
        // Takes two required path arguments, the paired chat first and the main chat second.
        composable("pairedVisibility/{pairedChatId}/{mainChatId}", args("pairedChatId", "mainChatId")) {
            PrivatePairedVisibilityDestination(nav)(this, it)
        }
        composable("inviteLinks/{chatId}", args("chatId")) { InviteLinksDestination(nav)(this, it) }
        // chatName is a path segment here, yet it is declared with a default.
        composable("joinRequests/{chatId}/{chatName}", args("chatId") + optional("chatName")) { JoinRequestsDestination(nav)(this, it) }
        composable(
            "submitJoinRequest/{chatId}/{chatName}/{privacyMode}",
            args("chatId") + optional("chatName") + navArgument("privacyMode") { type = NavType.StringType; defaultValue = "public_moderated" },
        ) { SubmitJoinRequestDestination(nav)(this, it) }
        composable("chatRoles/{chatId}", args("chatId")) { RolesListDestination(nav)(this, it) }
        composable("chatTopics/{chatId}", args("chatId")) { TopicManagementDestination(nav)(this, it) }
        composable("topicStats/{sourceTopicId}", args("sourceTopicId")) { TopicStatsDestination(nav)(this, it) }
        composable("outgoingSubscriptions/{chatId}", args("chatId")) { OutgoingSubscriptionsDestination(nav)(this, it) }
        composable("incomingSubscriptions/{chatId}", args("chatId")) { IncomingSubscriptionsDestination(nav)(this, it) }
        // Without roleId in the route, the editor receives the empty string for it.
        composable("chatRoleEditor/{chatId}?roleId={roleId}", args("chatId") + optional("roleId")) { RoleEditorDestination(nav)(this, it) }
        composable("chatAdminLog/{chatId}", args("chatId")) { AdminLogDestination(nav)(this, it) }
        composable("chatBans/{chatId}", args("chatId")) { BansListDestination(nav)(this, it) }
        composable("chatMutes/{chatId}", args("chatId")) { AppNavigationMutesList(nav)(this, it) }
    }
}
