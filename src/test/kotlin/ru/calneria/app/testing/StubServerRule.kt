package ru.calneria.app.testing

import org.junit.rules.ExternalResource
import ru.calneria.stub.StubServer

/**
 * The stub server for one test class, with fresh state, on 127.0.0.1:
 * `companion object { @get:ClassRule @JvmStatic val stub = StubServerRule() }`; a [tcpPort] of its
 * own leaves 9095 to a [MainLink] in front of it.
 */
class StubServerRule(private val tcpPort: Int = 9095) : ExternalResource() {
    lateinit var server: StubServer
        private set

    override fun before() {
        server = StubServer(tcpPort = tcpPort).start()
    }

    override fun after() = server.stop()
}
