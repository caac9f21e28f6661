/*
 * Tests that settings hub rows navigate to their screens and that logout ends the session. Each
 * test builds its own NavHost around the app's destination factories. It keeps the
 * NavHostController in a lateinit local so the test body can read currentDestination and pop the
 * back stack outside composition.
 */
package ru.calneria.app.settings

import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.data.repository.AuthRepository
import ru.calneria.app.navigation.MyBlogsDestination
import ru.calneria.app.navigation.AppNavigationSettings
import ru.calneria.app.navigation.PaidSubscriptionsRoute
import ru.calneria.app.navigation.SupportTicketsEntry
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.clickText
import ru.calneria.app.testing.scrollTo
import ru.calneria.app.testing.waitFor
import ru.calneria.app.testing.waitText

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsHubTest {
    @get:Rule val app = AppRule()

    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @Test
    fun rowsOpenTheBlogAndSupportScreens() {
        app.signIn("Hub")
        // Assigned inside the composable passed to show and read only after show has composed it.
        lateinit var nav: NavHostController
        app.show {
            nav = rememberNavController()
            val context = LocalContext.current
            NavHost(nav, startDestination = "settings") {
                // Each factory returns composable content that is invoked with the
                // AnimatedContentScope and the back stack entry.
                composable("settings") { AppNavigationSettings(context, AuthRepository(context), nav)(this, it) }
                composable("my_blogs") { MyBlogsDestination(nav)(this, it) }
                composable("paid_subscriptions") { PaidSubscriptionsRoute(nav)(this, it) }
                composable("support_tickets") { SupportTicketsEntry(nav)(this, it) }
            }
        }
        // Each triple holds a row label, the route it must reach and a text proving the target
        // rendered; for paid subscriptions the label and the screen text match, so the route check
        // is what tells them apart.
        for ((row, route, shown) in listOf(
            Triple("Мои блоги", "my_blogs", "Создать блог"),
            Triple("Платные подписки", "paid_subscriptions", "Платные подписки"),
            Triple("Поддержать Василису!", "support_tickets", "Мои обращения"),
        )) {
            // Rows may sit below the visible area, so each one is scrolled into view before the
            // tap.
            app.scrollTo(row)
            app.clickText(row)
            app.waitFor { nav.currentDestination?.route == route }
            app.waitText(shown)
            // Pops on the UI thread through runOnIdle, so the next row starts again from the
            // settings hub.
            app.compose.runOnIdle { nav.popBackStack() }
            app.waitFor { nav.currentDestination?.route == "settings" }
        }
    }

    @Test
    fun logoutEndsTheSessionAndOpensLogin() {
        // Registers through AuthRepository, leaving it logged in before the screen exists; the
        // same instance is handed to the settings destination.
        val auth = AuthRepository(app.context)
        runBlocking { auth.register(AppRule.email("Quit"), AppRule.PASSWORD, "Quit") }
        assertTrue(auth.isLoggedIn())
        lateinit var nav: NavHostController
        app.show {
            nav = rememberNavController()
            NavHost(nav, startDestination = "settings") {
                composable("settings") { AppNavigationSettings(app.context, auth, nav)(this, it) }
                // The login route only shows a title text, which is enough to prove navigation
                // reached it.
                composable("login") { Text("Вход") }
            }
        }
        app.scrollTo("Выйти")
        app.clickText("Выйти")
        app.waitText("Выйти из аккаунта?")
        // Both the settings row and the dialog's confirm button read Выйти; the last clickable
        // match is taken as the dialog's confirm.
        app.compose.onAllNodes(hasText("Выйти") and hasClickAction()).onLast().performClick()
        app.waitText("Вход")
        // A new repository instance reads stored state, not the instance that performed the
        // logout.
        assertFalse(AuthRepository(app.context).isLoggedIn())
    }
}
