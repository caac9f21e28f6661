/*
 * Signs in, creates one organization and hides it on the moderation screen with a reason. It then
 * checks, through the app's own search call, that the organization no longer comes back.
 */
package ru.calneria.app.business

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.business.ModerationScreen

/** Moderation lists every organization of the server: a stub of its own keeps the list to one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = DIALOG_SCREEN)
class ModerationTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = BusinessRule()

    @Test
    fun moderationHidesAnOrganizationFromSearch() {
        app.signIn("Модератор")
        val orgId = createOrg("Скрываемая")
        app.show { ModerationScreen(onBack = {}) }
        app.compose.waitForText("Скрываемая")
        // onNodeWithText needs a single «Скрыть», which holds while this is the only organization
        // listed.
        app.compose.onNodeWithText("Скрыть").performClick()
        app.compose.onNodeWithText("Причина (необязательно)").type("жалобы")
        app.compose.onNodeWithText("Выполнить").performClick()
        // Waiting for «Показать» lets the hide finish before the search runs.
        app.compose.waitForText("Показать")
        val found = api { searchOrganizations("Скрываемая", null) }["organizations"]!!.jsonArray
        // The search by the exact name must return no entry with the hidden organization's id.
        assertTrue(found.none { it.jsonObject.s("id") == orgId })
    }
}
