/*
 * Runs the support area end to end against the stub server: a fresh account opens its empty ticket
 * list, files a ticket, replies in it and goes back to find it listed. Each step waits for visible
 * text, because the screens get the server's answers asynchronously.
 */
package ru.calneria.app.support

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.AreaNavHost
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1600dp")
class SupportTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = AppRule()
    private val ui get() = app.compose

    @Test
    fun openATicketReplyAndSeeItInMyTickets() {
        app.signIn("Ulyana")
        app.show { AreaNavHost("support_tickets") }
        app.waitFor("Обращений пока нет")
        ui.onNodeWithContentDescription("Новое обращение").performClick()
        app.waitFor("Новое обращение")
        // Nothing to send while the message is empty.
        ui.onNodeWithText("Отправить").assertIsNotEnabled()
        ui.onNode(hasSetTextAction() and hasText("Опишите ситуацию своими словами")).performTextInput("Не приходят уведомления")
        ui.onNodeWithText("Отправить").performClick()
        // Once sent, the ticket's own screen opens and shows its category line, then the message.
        app.waitFor("Категория: Жалоба на пост")
        app.waitFor("Не приходят уведомления")
        ui.onNode(hasSetTextAction() and hasText("Сообщение для поддержки…")).performTextInput("Android 15")
        // The chat's send button is matched by its content description, unlike the create form's
        // text button.
        ui.onNodeWithContentDescription("Отправить").performClick()
        app.waitFor("Android 15")
        ui.onNodeWithContentDescription("Назад").performClick()
        // Back on the list, the ticket shows as open, with its category.
        app.waitFor("Открыт")
        app.waitFor("Жалоба на пост")
    }
}
