package ru.calneria.app.testing

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.theme.CalneriaTheme

/**
 * Per test: the host's key store, the app's server setting pointed at the stub server on this
 * machine, and a Compose rule. [show] sets one screen. With a StandardTestDispatcher for
 * [effectContext], the screen's coroutines resume on the test's main thread, as on the device, and not on
 * the transport's thread.
 */
class AppRule(effectContext: CoroutineContext = EmptyCoroutineContext) : TestRule {
    @OptIn(ExperimentalTestApi::class)
    val compose = createAndroidComposeRule(ComponentActivity::class.java, effectContext)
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
        val r = TransportManager.api.register(email(name), PASSWORD, name)
        val token = r["session_token"]!!.jsonPrimitive.content
        val userId = r["user_id"]!!.jsonPrimitive.content
        ApiClient.setSessionToken(context, token)
        TransportManager.savedToken = token
        TransportManager.savedUserId = userId
        userId
    }

    fun show(content: @Composable () -> Unit) = compose.setContent { CalneriaTheme { content() } }

    companion object {
        const val PASSWORD = "secret-pass-1"
        fun email(name: String) = "${name.lowercase()}@test.local"
    }
}
