package ru.calneria.app.business

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import java.time.Duration
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.FakeAndroidKeyStore
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.transport.TransportApi
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.theme.CalneriaTheme

/**
 * [AppRule] with the screen's coroutines on a StandardTestDispatcher: the default compose test
 * dispatcher resumes a coroutine on the transport's reader thread after a server call, where the
 * screens' Toasts have no Looper. Here they resume on the test (main) thread.
 */
class BusinessRule : TestRule {
    @OptIn(ExperimentalTestApi::class)
    val compose = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())
    private val app = AppRule()
    val context: Application get() = ApplicationProvider.getApplicationContext()

    private val setup = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            ApiClient.setServerUrl(context, "http://127.0.0.1")
        }

        override fun after() {
            TransportManager.disconnect()
            // Снимок, изменённый при закрытии экрана, применяется до сброса Looper'а между тестами.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(setup).around(compose).apply(base, description)

    fun signIn(name: String): String = app.signIn(name)

    fun show(content: @Composable () -> Unit) = compose.setContent { CalneriaTheme { content() } }
}

/** Robolectric's default screen (320×470 dp) leaves the lower part of the forms off screen. */
const val TALL_SCREEN = "w480dp-h1400dp"

/** Robolectric's default screen: on the tall one a text field in a dialog window never lets Compose get idle. */
const val DIALOG_SCREEN = "w320dp-h470dp"

/** Waits until a node shows [text] (a substring when [substring]); what a text field holds doesn't count. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) = try {
    waitUntil(timeoutMs) { onAllNodes(shows(text, substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    throw AssertionError("«$text» not shown; screen:\n" + runCatching { onAllNodes(isRoot()).printToString() }.getOrDefault(""), e)
}

/** Waits until a text field (enabled or not) holds [value]. */
fun ComposeTestRule.waitForField(value: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
    onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(value))).fetchSemanticsNodes().isNotEmpty()
}

fun shows(text: String, substring: Boolean = false) = SemanticsMatcher("shows '$text'") { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { if (substring) text in it.text else it.text == text }
}

/**
 * Puts [text] into a text field the way the keyboard's input does, without focusing it: a focused
 * field in a dialog window keeps its cursor blinking and Compose never gets idle under Robolectric.
 */
fun SemanticsNodeInteraction.type(text: String) = performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

/** Waits until the latest toast says [text]. */
fun ComposeTestRule.waitForToast(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { ShadowToast.getTextOfLatestToast() == text }

/** A call of the app's own TransportApi as the signed-in user, for setting up what a test starts from. */
fun <T> api(block: suspend TransportApi.() -> T): T = runBlocking { TransportManager.api.block() }

fun JsonObject.s(key: String) = this[key]!!.jsonPrimitive.content

/** Creates an organization as the signed-in user and returns its id. */
fun createOrg(name: String, parentId: String? = null): String =
    api { createOrganization(name, "ООО", null, null, null, null, parentId) }.s("id")

/** Creates an organization as [peer] and returns its id. */
fun StubPeer.createOrg(name: String): String = call("create_organization", "name" to name).s("id")
