/*
 * Builds a NavHost that holds the blog, document and support routes, each with the arguments it
 * declares, so that a test can start on any of them by passing that route's pattern as start.
 * Every route but document versions hands the NavHostController to a destination object and calls
 * it with the composable scope and the back stack entry. Navigation that a screen does through nav
 * stays inside this one graph.
 */
package ru.calneria.app.testing

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ru.calneria.app.navigation.BlogFeedDestination
import ru.calneria.app.navigation.MyBlogsDestination
import ru.calneria.app.navigation.CreateBlogDestination
import ru.calneria.app.navigation.BlogBoredComposable
import ru.calneria.app.navigation.BlogComposable
import ru.calneria.app.navigation.BlogPostCreateDestination
import ru.calneria.app.navigation.BlogPostRoute
import ru.calneria.app.navigation.BlogSettingsComposable
import ru.calneria.app.navigation.DocLogComposable
import ru.calneria.app.navigation.DocViewerComposable
import ru.calneria.app.navigation.DocsListComposable
import ru.calneria.app.navigation.DocsTrashComposable
import ru.calneria.app.navigation.PaidSubscriptionsRoute
import ru.calneria.app.navigation.PlainTextModeRoute
import ru.calneria.app.navigation.SupportCreateTicketComposable
import ru.calneria.app.navigation.SupportTicketEntry
import ru.calneria.app.navigation.SupportTicketsEntry
import ru.calneria.app.ui.docs.versions.DocVersionsScreen

/**
 * The blog, document and support routes of navigation/AppNavigation.kt, each through the same
 * destination class, so that a test starts at its screen ([start]) where the hub starts at the chat list.
 */
@Composable
fun AreaNavHost(start: String, nav: NavHostController = rememberNavController()) {
    // Builds a one-element list for a required string path argument, so that plus can join further
    // arguments to it.
    val id = { name: String -> listOf(navArgument(name) { type = NavType.StringType }) }
    // Builds a single nullable string argument that defaults to null. A route whose query part is
    // left out still matches, and the screen reads the value as null.
    val optional = { name: String -> navArgument(name) { type = NavType.StringType; nullable = true; defaultValue = null } }
    NavHost(nav, startDestination = start) {
        composable("blog_feed") { BlogFeedDestination(nav)(this, it) }
        composable("my_blogs") { MyBlogsDestination(nav)(this, it) }
        composable("blog_create") { CreateBlogDestination(nav)(this, it) }
        composable("blog_bored") { BlogBoredComposable(nav)(this, it) }
        composable("blog_post/{post_id}", id("post_id")) { BlogPostRoute(nav)(this, it) }
        composable("blog_post_create/{blog_id}", id("blog_id")) { BlogPostCreateDestination(nav)(this, it) }
        // blog_id is required and post_id is optional: for example, blog_post_plain_text/7 matches
        // with post_id null.
        composable("blog_post_plain_text/{blog_id}?post_id={post_id}", id("blog_id") + optional("post_id")) { PlainTextModeRoute(nav)(this, it) }
        composable("blog_settings/{blog_id}", id("blog_id")) { BlogSettingsComposable(nav)(this, it) }
        composable("blog_view/{blog_id}", id("blog_id")) { BlogComposable(nav)(this, it) }
        composable("paid_subscriptions") { PaidSubscriptionsRoute(nav)(this, it) }
        // optional returns one argument rather than a list, so it is wrapped in listOf here,
        // unlike the id lists.
        composable("docsList?orgId={orgId}", listOf(optional("orgId"))) { DocsListComposable(nav)(this, it) }
        composable("docView/{docId}", id("docId")) { DocViewerComposable(nav)(this, it) }
        composable("docVersions/{docId}", id("docId")) {
            // The versions screen is built directly here; a missing docId becomes the empty
            // string.
            DocVersionsScreen(docId = it.arguments?.getString("docId").orEmpty(), onBack = { nav.popBackStack() })
        }
        composable("docsTrash?orgId={orgId}", listOf(optional("orgId"))) { DocsTrashComposable(nav)(this, it) }
        composable("docLog/{docId}", id("docId")) { DocLogComposable(nav)(this, it) }
        composable("support_tickets") { SupportTicketsEntry(nav)(this, it) }
        composable("support_ticket/{ticket_id}", id("ticket_id")) { SupportTicketEntry(nav)(this, it) }
        // All three query arguments are optional, so the bare route support_create matches with
        // each of them null.
        composable(
            "support_create?category={category}&subject_kind={subject_kind}&subject_id={subject_id}",
            listOf(optional("category"), optional("subject_kind"), optional("subject_id")),
        ) { SupportCreateTicketComposable(nav)(this, it) }
    }
}
