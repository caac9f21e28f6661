package ru.calneria.app.testing

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.data.repository.AuthRepository
import ru.calneria.app.transport.TransportManager

/**
 * The whole app as the host starts it: MainActivity, launched with [intent], after the host's key
 * store, the server setting pointed at the stub server on this machine and [prepare] (say, a saved
 * session, or a notification's extras put on [intent]) are in place.
 */
class MainRule(private val prepare: MainRule.() -> Unit = {}) : TestRule {
    val context: Application get() = ApplicationProvider.getApplicationContext()

    // By name: MainActivity is typed as ComponentActivity so the rule builds without the hub.
    val intent: Intent = Intent().setClassName("ru.calneria.app", "ru.calneria.app.MainActivity")
    val compose = AndroidComposeTestRule(ActivityScenarioRule<ComponentActivity>(intent)) { rule ->
        var activity: ComponentActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }

    private val setup = object : ExternalResource() {
        override fun before() {
            FakeAndroidKeyStore.install()
            ApiClient.setServerUrl(context, "http://127.0.0.1")
            prepare()
        }

        override fun after() = TransportManager.disconnect()
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(setup).around(compose).apply(base, description)

    /** A saved session of a new account, made by the app's own AuthRepository; returns its user id. */
    fun signIn(name: String): String = runBlocking {
        AuthRepository(context).register(AppRule.email(name), AppRule.PASSWORD, name).userId
    }

    /** The permissions onboarding is behind the user, as after its «Пропустить». */
    fun onboardingDone() {
        context.getSharedPreferences("calneria_onboarding", Context.MODE_PRIVATE).edit().putBoolean("permissions_v1_done", true).apply()
    }
}
