/*
 * Covers the organization overview flow: an entry screen, a main overview with structure and
 * requests, and a request's detail, switched by a string state read inside app.show. The first
 * test seeds a department and a request through the API, then walks the whole flow and ends it.
 * The second signs in as an outsider to a peer's organization and expects entry to be refused with
 * no navigation.
 */
package ru.calneria.app.business

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.business.overview.OverviewEntryScreen
import ru.calneria.app.ui.business.overview.OverviewMainScreen
import ru.calneria.app.ui.business.overview.OverviewRequestDetailScreen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class OverviewTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = BusinessRule()

    @Test
    fun overviewShowsStructureAndRequestsOfTheOrganization() {
        app.signIn("Аудитор")
        val orgId = createOrg("Обзорная")
        // The department is created with a null parent, and its id attaches the seeded request to
        // it.
        val dept = api { deptCreate(orgId, null, "Склад", "") }.s("id")
        api { reqV3Create(orgId, "Инвентаризация", "До пятницы", emptyList(), null, dept) }
        // "entry" and "main" pick those screens; any other value shows the detail of requestId.
        var screen by mutableStateOf("entry")
        var requestId = ""
        var left = false
        app.show {
            when (screen) {
                "entry" -> OverviewEntryScreen(orgId, "Обзорная", onGotoOrganization = { screen = "main" }, onBack = {})
                "main" -> OverviewMainScreen(orgId, "Обзорная", onGoRequest = { requestId = it; screen = "request" }, onLeft = { left = true })
                else -> OverviewRequestDetailScreen(requestId, onBack = { screen = "main" })
            }
        }
        app.compose.onNodeWithText("Продолжить").performClick()
        app.compose.waitForText("Обзор — Обзорная")
        // The seeded department must appear in the structure with a count of 0.
        app.compose.waitForText("▸ Склад (0)")
        app.compose.onNodeWithText("Заявки").performClick()
        app.compose.onNodeWithText("Инвентаризация").performClick()
        app.compose.waitForText("До пятницы")
        // A request that was never acted on keeps status new and priority normal.
        app.compose.onNodeWithText("Статус: new · Приоритет: normal").assertExists()

        // Set directly because the detail screen's back button is not used in this test.
        screen = "main"
        app.compose.onNodeWithText("Завершить").performClick()
        // Finishing must call onLeft, and waitUntil polls the flag for up to 10 000 ms.
        app.compose.waitUntil(10_000) { left }
    }

    @Test
    fun overviewOfAForeignOrganizationIsRefused() {
        // StubPeer acts as a second user, and use closes it when the block ends.
        StubPeer("Владелец").use { peer ->
            app.signIn("Посторонний")
            val orgId = peer.createOrg("Чужая")
            var entered = false
            app.show { OverviewEntryScreen(orgId, "Чужая", onGotoOrganization = { entered = true }, onBack = {}) }
            app.compose.onNodeWithText("Продолжить").performClick()
            // The server's FORBIDDEN code reaches the user as a toast, and onGotoOrganization must
            // not fire.
            app.compose.waitForToast("Ошибка: FORBIDDEN")
            assertEquals(false, entered)
        }
    }
}
