package ru.calneria.app.testing

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.jsonPrimitive
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.theme.CalneriaTheme

/**
 * As [AppRule], but the composition's coroutines (rememberCoroutineScope, LaunchedEffect) run on a
 * StandardTestDispatcher: work resumed by the transport goes on on the test's main thread, as on
 * the device, so the toasts the screens show after a server call have their Looper.
 */
class MainThreadAppRule : TestRule {
    @OptIn(ExperimentalTestApi::class)
    val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    val context: Application get() = ApplicationProvider.getApplicationContext()

    private val setup = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            // ComponentActivity hosts a single screen; the test manifest of ui-test isn't merged.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            ApiClient.setServerUrl(context, "http://127.0.0.1")
        }

        override fun after() = TransportManager.disconnect()
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(setup).around(compose).apply(base, description)

    /** Registers a new account and makes it the app's session, as AuthRepository.register does; returns its user id. */
    fun signIn(name: String): String = runBlocking {
        TransportManager.connect("127.0.0.1", 9095)
        val r = TransportManager.api.register(AppRule.email(name), AppRule.PASSWORD, name)
        val token = r["session_token"]!!.jsonPrimitive.content
        val userId = r["user_id"]!!.jsonPrimitive.content
        ApiClient.setSessionToken(context, token)
        TransportManager.savedToken = token
        TransportManager.savedUserId = userId
        userId
    }

    fun show(content: @Composable () -> Unit) = compose.setContent { CalneriaTheme { content() } }

    /**
     * Waits (at most ~10 s) for [condition]: moves the clock a frame, so that coroutines queued on the
     * test dispatcher run, and lets the main looper and the composition take the server's answers.
     */
    fun eventually(condition: () -> Boolean) {
        repeat(100) {
            compose.mainClock.advanceTimeByFrame()
            ShadowLooper.idleMainLooper()
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("condition not met")
    }
}
