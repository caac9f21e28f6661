package ru.calneria.app.testing

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import ru.calneria.app.service.PollingService
import ru.calneria.app.transport.TransportManager

/**
 * Runs the app's PollingService for the test, as login and registration start it: the server's
 * events reach the data buses through its handlers.
 */
class PollingServiceRule : ExternalResource() {
    private lateinit var service: ServiceController<PollingService>

    override fun before() {
        val events = TransportManager.transport.events as MutableSharedFlow<*>
        val others = events.subscriptionCount.value
        service = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1)
        // The service collects on a pool thread; a peer's event sent before it listens is lost.
        runBlocking { withTimeout(10_000) { events.subscriptionCount.first { it > others } } }
    }

    override fun after() {
        service.destroy()
    }
}
