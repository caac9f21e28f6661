package ru.calneria.app.testing

import org.junit.rules.ExternalResource
import ru.calneria.stub.StubServer

/**
 * The stub server for one test class, with fresh state, on 127.0.0.1:
 * `companion object { @get:ClassRule @JvmStatic val stub = StubServerRule() }`.
 */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer
        private set

    override fun before() {
        server = StubServer().start()
    }

    override fun after() = server.stop()
}
