package ru.calneria.app.testing

import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import ru.calneria.app.service.PollingService

/**
 * Runs the app's PollingService for the test, as login and registration start it: the server's
 * events reach the data buses through its handlers.
 */
class PollingServiceRule : ExternalResource() {
    private lateinit var service: ServiceController<PollingService>

    override fun before() {
        service = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1)
    }

    override fun after() {
        service.destroy()
    }
}
