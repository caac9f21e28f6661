/*
 * Tests the poll UI: creating a poll in PollCreateSheet and voting on the card that MessagePolls
 * renders from a message text holding a [poll:id] marker. The first test swaps from sheet to card
 * through a mutableStateOf that the sheet's onCreated callback fills, then votes and opens the
 * voters list. The second creates a multiple-choice poll over the API and checks the card's
 * footer, a vote for two options and a revote. AppRule runs with a StandardTestDispatcher, and
 * text is awaited through a helper that ignores text fields.
 */
package ru.calneria.app.polls

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertNotNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.waitFor
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.polls.MessagePolls
import ru.calneria.app.ui.polls.PollCreateSheet

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1600dp")
class PollsTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    // The voters sheet's request resumed on the transport's thread at times never showed its answer.
    @get:Rule val app = AppRule(StandardTestDispatcher())
    /**
     * Shorthand for the rule's Compose test rule.
     */
    private val ui get() = app.compose

    /** Waits for [text] outside the text fields (typed text does not count). */
    private fun waitFor(text: String) = app.waitFor(text)

    /**
     * Matches an editable node whose text includes label, such as a field's label. onNode fails
     * when used if no node or more than one node matches.
     */
    private fun field(label: String) = ui.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun createAPollInAChatVoteAndSeeWhoVoted() {
        app.signIn("Rita")
        run {
            // This chat comes from createGroupChat, whose reply carries chat_id at the top level
            // rather than a chat object.
            val chatId = runBlocking { TransportManager.api.createGroupChat("group", "Поход") }["chat_id"]!!.jsonPrimitive.content
            // Holds the new poll's id. While it is null the sheet is shown, and once onCreated
            // sets it the card replaces the sheet on the next recomposition.
            val created = mutableStateOf<String?>(null)
            app.show {
                val id = created.value
                // A message carrying the poll's marker shows its card.
                if (id == null) PollCreateSheet(chatId = chatId, onDismiss = {}, onCreated = { created.value = it })
                else MessagePolls("Голосуем! [poll:$id]")
            }
            // Fewer than two options is refused on the spot.
            field("Вопрос").performTextInput("Куда идём?")
            field("Вариант 1").performTextInput("В горы")
            ui.onNodeWithText("Создать").performClick()
            // With only Вариант 1 filled in, Создать must show this error and leave the sheet
            // open.
            waitFor("Вопрос и минимум 2 варианта")
            field("Вариант 2").performTextInput("На озеро")
            // Not anonymous, so the voters can be listed.
            ui.onAllNodes(isToggleable())[0].performClick()
            ui.onNodeWithText("Создать").performClick()
            // The question appears on the card only after onCreated has stored the id, which the
            // next line also checks.
            waitFor("Куда идём?")
            assertNotNull(created.value)
            // The first tap on an option casts the vote, and the card then counts one vote.
            ui.onNodeWithText("В горы").performClick()
            waitFor("1 голос")
            // A tap on the same option after voting opens the voters sheet, which lists Rita
            // because the poll is not anonymous.
            ui.onNodeWithText("В горы").performClick()
            waitFor("Проголосовали")
            waitFor("Rita")
        }
    }

    @Test
    fun multipleChoiceWithoutALimitAndRevote() {
        app.signIn("Taya")
        // Three answers, multiple choice and revote allowed, with no answer limit given, which the
        // footer check below relies on.
        val req = ru.calneria.app.data.api.CreatePollRequest(
            question = "Что взять?",
            answers = listOf("Чай", "Кофе", "Сок").map { ru.calneria.app.data.api.PollAnswerInput(it) },
            pollType = "multiple", allowsMultipleAnswers = true, allowsRevote = true,
        )
        val id = runBlocking { TransportManager.api.createPoll(req) }["poll_id"]!!.jsonPrimitive.content
        app.show { MessagePolls("[poll:$id]") }
        waitFor("Что взять?")
        // No limit: the footer names none (not «До 0»).
        ui.onAllNodesWithText("До", substring = true).assertCountEquals(0)
        // Two options are picked before voting, which multiple choice allows.
        ui.onNodeWithText("Чай").performClick()
        ui.onNodeWithText("Кофе").performClick()
        ui.onNodeWithText("Голосовать").performClick()
        // Waits for the results that replace the choices after the vote.
        waitFor("1 · 100%")
        ui.onNodeWithText("Переголосовать").performClick()
        // The choices come back in place of the results.
        ui.waitUntil(10_000) { ui.onAllNodesWithText("%", substring = true).fetchSemanticsNodes().isEmpty() }
        // Сок is an option never voted for; its presence shows the choices list is back.
        ui.onNodeWithText("Сок").assertExists()
    }
}
