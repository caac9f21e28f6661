package ru.calneria.app.testing

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowLooper
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.data.repository.AuthRepository
import ru.calneria.app.transport.TransportManager

/**
 * The whole app as the host starts it: the host's key store and the server setting pointed at the
 * stub server on this machine are in place; the test sets up what it needs (a saved session, a
 * notification's extras on [intent]) and then [launch]es MainActivity. [effectContext] as in [AppRule].
 */
class MainRule(effectContext: CoroutineContext = EmptyCoroutineContext) : TestRule {
    val context: Application get() = ApplicationProvider.getApplicationContext()
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(effectContext)

    // By name: MainActivity is typed as ComponentActivity so the rule builds without the hub.
    val intent: Intent = Intent().setClassName("ru.calneria.app", "ru.calneria.app.MainActivity")
    private var scenario: ActivityScenario<ComponentActivity>? = null

    private val setup = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            ApiClient.setServerUrl(context, "http://127.0.0.1")
        }

        override fun after() {
            scenario?.close()
            TransportManager.disconnect()
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(setup).around(compose).apply(base, description)

    /** Starts MainActivity with [intent], as the launcher or a notification does; one started before is closed first. */
    fun launch(): ComponentActivity {
        scenario?.close()
        var activity: ComponentActivity? = null
        scenario = ActivityScenario.launch<ComponentActivity>(intent).onActivity { activity = it }
        return activity!!
    }

    /** Hands [intent] to the running MainActivity (singleTop), as a notification tapped while the app is open does. */
    fun deliver() {
        val onNewIntent = android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        scenario!!.onActivity { onNewIntent.invoke(it, intent) }
    }

    /**
     * Waits for [condition] while the main looper runs what the view models posted and the pending
     * snapshot changes go on (a state written on the transport's thread is otherwise not shown).
     */
    fun waitUntil(condition: () -> Boolean) =
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); Snapshot.sendApplyNotifications(); condition() }

    /** Waits until a node shows [text] (with [substring], a part of it). */
    fun waitFor(text: String, substring: Boolean = false) = try {
        waitUntil { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        // The screen as it stands tells why the text never came.
        throw AssertionError("«$text» not shown; screen: ${compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE)}", e)
    }

    /** A saved session of a new account, made by the app's own AuthRepository; returns its user id. */
    fun signIn(name: String): String = runBlocking {
        AuthRepository(context).register(AppRule.email(name), AppRule.PASSWORD, name).userId
    }

    /** The permissions onboarding is behind the user, as after its «Пропустить». */
    fun onboardingDone() {
        context.getSharedPreferences("calneria_onboarding", Context.MODE_PRIVATE).edit().putBoolean("permissions_v1_done", true).apply()
    }
}
