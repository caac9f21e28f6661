/*
 * Runs the whole MainActivity through MainRule to add a VLESS proxy in settings and check that a
 * URL without a port is refused. It then switches the proxy on and sees the connection carried by
 * the tunnel. The stub server and MainLink both use TCP port 19095, and MainLink's drop() forces
 * the app to reconnect. That reconnect must pass through the stub's VLESS endpoint, which the test
 * confirms from a DebugLog line. Before each test the default SSLContext is replaced with one
 * built from the stub's bundled key store, and a StubPeer message then checks delivery over the
 * new connection.
 */
package ru.calneria.app.proxy

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.CalneriaApp
import ru.calneria.app.testing.MainLink
import ru.calneria.app.testing.MainRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog
import ru.calneria.stub.StubServer

/** A VLESS proxy added and switched on in the settings, from MainActivity, against the stub's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class)
class ProxyFromMainTest {
    companion object {
        // Behind the main link, which the test drops once the proxy is on.
        @get:ClassRule @JvmStatic val stub = StubServerRule(tcpPort = 19095)
    }

    @get:Rule val app = MainRule()

    private val ui get() = app.compose

    /** VlessTunnel takes the default SSLSocketFactory: this JVM trusts the stand-in's certificate. */
    @Before
    fun trustTheStandIn() {
        // Loads the stub's PKCS12 key store from the classpath next to StubServer.
        val keys = KeyStore.getInstance("PKCS12").apply {
            StubServer::class.java.getResourceAsStream("/vless-stub.p12").use { load(it, "calneria".toCharArray()) }
        }
        // The trust managers take their anchors only from that store.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        // Replaces the JVM-wide default context, so every later default SSL socket in this process
        // uses these trust managers.
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) })
    }

    @Test
    fun aProxySwitchedOnCarriesTheConnectionAndAUrlWithoutAPortIsRefused() = MainLink(serverPort = 19095).use { link ->
        app.onboardingDone()
        val me = app.signIn("Oksana")
        StubPeer("Petr", port = 19095).use { peer ->
            val chatId = peer.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            // launch returns the activity, which is kept to press back on it later.
            val main = app.launch()
            app.waitFor("Petr")

            ui.onNodeWithContentDescription("Настройки", useUnmergedTree = true).performClick()
            // The settings list is scrolled before the tap, because the network item may lie
            // outside the laid-out part.
            ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Сеть и разрешения"))
            ui.onNodeWithText("Сеть и разрешения").performClick()
            ui.onNodeWithText("Прокси").performClick()
            ui.onNodeWithContentDescription("Добавить прокси").performClick()
            // Loopback host with no port; the port is appended only on the second attempt.
            val url = "vless://2f6c1a9e-0d8b-4c57-9a43-5e1b7d3f0c21@127.0.0.1"
            ui.onNodeWithText("VLESS URL").performTextReplacement("$url?security=tls&sni=localhost")
            ui.onNodeWithText("Добавить").performClick()
            // The URL without a port is rejected with the parser's message, and the entry is not
            // added.
            app.waitFor("Ошибка: missing port")
            // Adds the stub's VLESS port, and a fragment that becomes the entry's visible name.
            ui.onNodeWithText("VLESS URL").performTextReplacement("$url:${stub.server.vlessPort}?security=tls&sni=localhost#stand-in")
            ui.onNodeWithText("Добавить").performClick()
            app.waitFor("stand-in")
            // Tapping the named entry is what switches the proxy on.
            ui.onNodeWithText("stand-in").performClick()
            app.waitFor("Прокси включён")

            // The next connection goes through the tunnel, and the server answers over it.
            link.drop()
            app.waitUntil {
                // Both conditions are needed: a live connection, and a log line showing it was
                // tunneled through the stub's VLESS port.
                TransportManager.isConnected() && DebugLog.lines.value.any { "tunneled 127.0.0.1:9095 via 127.0.0.1:${stub.server.vlessPort}" in it }
            }
            // Two back presses leave the proxy and network screens, so the bottom navigation is
            // visible again.
            repeat(2) { main.onBackPressedDispatcher.onBackPressed() }
            ui.onNodeWithContentDescription("Чаты", useUnmergedTree = true).performClick()
            app.waitFor("Petr")
            // A message sent after the reconnect can only arrive over the tunneled connection.
            peer.call("send_message", "chat_id" to chatId, "text" to "Через прокси")
            app.waitFor("Через прокси")
        }
    }
}
