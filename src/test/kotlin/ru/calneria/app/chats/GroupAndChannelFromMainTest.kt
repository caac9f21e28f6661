/*
 * Launches the whole app through MainRule with a polling service rule inside it, builds chats and
 * peers on the stub server before launch, then works from the chat list. ownChat signs in, makes
 * peers that are closed after the test and creates the chat through ApiEndpoints; openChat
 * launches the app and opens the chat by title. Waits go through ui.waitFor, ui.waitGone and
 * eventually, the last moving the main looper on 16 ms per poll. Results are read back through
 * ApiEndpoints or the peers' calls.
 */
package ru.calneria.app.chats

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.calneria.app.CalneriaApp
import ru.calneria.app.chats.admin.waitFor
import ru.calneria.app.chats.admin.waitGone
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.testing.MainRule
import ru.calneria.app.testing.PollingServiceRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule

/** From MainActivity, in a group or channel: topics, topic stats, channel views and reach, the join bell and join requests. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class)
class GroupAndChannelFromMainTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()

        /** Icon buttons that name nothing, as the top bar's search and topic stats. */
        private val bareButtons = SemanticsMatcher("a button without a label") {
            // Role is Button and both text and content description are absent or empty lists.
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
                it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
        }
    }

    private val app = MainRule()
    /**
     * The app rule is outermost, so its setup runs before the polling service rule's and its
     * teardown after.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(PollingServiceRule())
    /**
     * A getter, so each use reads the rule's current compose.
     */
    private val ui get() = app.compose
    private val SEND = "Отправить (удержание — запланировать)"
    /**
     * Every peer made by peer() lands here and is closed after the test.
     */
    private val peers = mutableListOf<StubPeer>()

    @After
    fun closePeers() = peers.forEach { it.close() }

    private fun peer(name: String) = StubPeer(name).also { peers += it }

    /** Waits for [condition], the main looper's clock going on meanwhile (the view models' delays run on it). */
    private fun eventually(condition: () -> Boolean) =
        ui.waitUntil(20_000) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); condition() }

    /** Signed in as [me] with a chat of [type] of one's own and [members] in it; returns the chat's id. */
    private fun ownChat(me: String, type: String, title: String, vararg members: String): String {
        app.onboardingDone()
        app.signIn(me)
        // Each member name becomes a new stub peer, kept for closing; only their user ids go to
        // the chat.
        val ids = members.map { peer(it).userId }
        // The chat is created by the signed-in user, so that user owns it.
        return runBlocking { ApiEndpoints.createChat(type, name = title, memberIds = ids) }.id
    }

    /** Launches the app and opens [title] from the chat list. */
    private fun openChat(title: String) {
        app.launch()
        ui.waitFor(title)
        // The first match is taken, where onNodeWithText would fail on more than one node with the
        // title.
        ui.onAllNodesWithText(title)[0].performClick()
    }

    @Test
    fun topicStripCreatesATopicOpensManagementAndBringsBackAHiddenOne() {
        val chat = ownChat("Olga", "group", "Клуб", "Pavel", "Vera")
        openChat("Клуб")
        ui.waitFor("+ Тема")
        ui.onNodeWithText("+ Тема").performClick()
        ui.waitFor("Новая тема")
        // With no name typed, create is disabled.
        ui.onNodeWithText("Создать").assertIsNotEnabled()
        ui.onNodeWithText("Название *").performTextInput("Новости")
        // Invokes the click action on the node's semantics instead of a touch at its position.
        ui.onNodeWithText("Создать").performSemanticsAction(SemanticsActions.OnClick)
        ui.waitGone("Новая тема")
        ui.waitFor("Новости")

        ui.onNodeWithText("Управление").performClick()
        ui.waitFor("Темы и каналы")
        ui.onNodeWithContentDescription("Скрыть").performClick()
        // Hiding is confirmed on the server: one hidden topic for this chat.
        eventually { runBlocking { ApiEndpoints.chatUserHiddenTopicsList(chat) }.size == 1 }
        ui.onNodeWithContentDescription("Назад").performClick()
        // Back on the chat the strip lists one hidden topic and no longer shows it.
        ui.waitFor("🗂 Скрытые (1)")
        ui.waitGone("Новости")
        ui.onNodeWithText("🗂 Скрытые (1)").performClick()
        ui.onNodeWithText("Вернуть").performClick()
        ui.waitGone("🗂 Скрытые")
        ui.waitFor("Новости")
        // After "Вернуть" the server lists no hidden topics.
        assertEquals(0, runBlocking { ApiEndpoints.chatUserHiddenTopicsList(chat) }.size)
    }

    @Test
    fun theGeneralTopicTakesTheStripBackToAllMessages() {
        val chat = ownChat("Galina", "group", "Сад", "Roman")
        // The message is sent before the topic exists, so it belongs outside "Урожай".
        runBlocking { ApiEndpoints.sendMessage(chat, "Полив в семь"); ApiEndpoints.chatTopicCreate(chat, "Урожай") }
        openChat("Сад")
        ui.waitFor("Урожай")
        ui.onNodeWithText("Урожай").performClick()
        // Selecting the topic filters the general message out.
        ui.waitGone("Полив в семь")
        ui.onNodeWithText("Общая").performClick()
        // "Общая" brings all messages back.
        ui.waitFor("Полив в семь")
    }

    @Test
    fun aBroadcastPostReachesTheSubscribedGroupsTopicAndTheOwnersReach() {
        val club = ownChat("Alina", "group", "Клуб", "Timur")
        // Timur is the only peer ownChat made.
        val timur = peers.single()
        val air = runBlocking { ApiEndpoints.createChat("channel", name = "Эфир") }.id
        runBlocking {
            // A broadcast topic in the channel, and the club's new "Входящие" topic subscribed to
            // it.
            val feed = ApiEndpoints.chatTopicCreate(air, "Лента", isBroadcast = true).topicId
            ApiEndpoints.broadcastSubscribe(air, feed, club, ApiEndpoints.chatTopicCreate(club, "Входящие").topicId)
        }
        // A message in the club outside the subscribed topic, to check it gets filtered out.
        timur.call("send_message", "chat_id" to club, "text" to "Кто идёт?")
        openChat("Эфир")
        ui.waitFor("Лента")
        ui.onNodeWithText("Лента").performClick()
        ui.waitFor("🛰 Рассылать по серверам")
        // The toggle for sending across servers, the one toggleable node on screen.
        ui.onNode(isToggleable()).performClick()
        ui.onNode(hasSetTextAction()).performTextInput("Гроза к вечеру")
        eventually { ui.onAllNodesWithContentDescription(SEND).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription(SEND).performClick()
        ui.waitFor("Гроза к вечеру")
        // Timur finds the broadcast copy in the club by its text and marks it viewed.
        val copy = timur.call("get_messages", "chat_id" to club).getValue("messages").jsonArray
            .first { it.jsonObject.getValue("text").jsonPrimitive.content == "Гроза к вечеру" }.jsonObject.getValue("id").jsonPrimitive.content
        timur.call("chat_messages_mark_viewed", "chat_id" to club, "message_ids" to listOf(copy))

        reopen("Клуб")
        ui.waitFor("Входящие")
        ui.onNodeWithText("Входящие").performClick()
        // Inside "Входящие" the club's own message is gone and the copy shows.
        ui.waitGone("Кто идёт?")
        ui.onNodeWithText("Гроза к вечеру").assertExists()
        reopen("Эфир")
        // The view happened in the club and not the channel: 0 here, 1 in all.
        ui.waitFor("👁 0 здесь · 1 всего")
    }

    /** Back to the chat list, then into [title]. */
    private fun reopen(title: String) {
        ui.onNodeWithContentDescription("Назад").performClick()
        ui.waitFor(title)
        ui.onAllNodesWithText(title)[0].performClick()
    }

    @Test
    fun channelOwnerOpensTheStatsOfABroadcastTopic() {
        val chat = ownChat("Oksana", "channel", "Эфир", "Petr", "Sofia")
        runBlocking { ApiEndpoints.chatTopicCreate(chat, "Новости дня", isBroadcast = true) }
        openChat("Эфир")
        ui.waitFor("Новости дня")
        // Ids of unlabeled buttons before the topic opens, so the one it adds can be told apart.
        val before = ui.onAllNodes(bareButtons).fetchSemanticsNodes().map { it.id }
        ui.onNodeWithText("Новости дня").performClick()
        // An unlabeled button not present before: the topic's stats button.
        val stats = bareButtons and SemanticsMatcher("new") { it.id !in before }
        eventually { ui.onAllNodes(stats).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(stats).performClick()
        ui.waitFor("Статистика трансляции")
    }

    @Test
    fun subscribersMarkChannelPostsViewedAndTheOwnerSeesCountAndReach() {
        app.onboardingDone()
        val me = app.signIn("Alla")
        val gleb = peer("Gleb")
        // Gleb owns the channel "Погода" with Alla as member; "Новости" is Alla's own channel with
        // Gleb in it.
        val weather = gleb.call("create_chat", "type" to "channel", "name" to "Погода", "member_ids" to listOf(me))
            .getValue("chat").jsonObject.getValue("id").jsonPrimitive.content
        val sunny = gleb.call("send_message", "chat_id" to weather, "text" to "Солнечно", "client_msg_id" to "s1")
            .getValue("message").jsonObject.getValue("id").jsonPrimitive.content
        val news = runBlocking { ApiEndpoints.createChat("channel", name = "Новости", memberIds = listOf(gleb.userId)) }.id
        val post = runBlocking { ApiEndpoints.sendMessage(news, "Первый пост") }.id
        gleb.call("mark_read", "chat_id" to news)
        // Gleb reads and views Alla's post, which her channel later counts.
        gleb.call("chat_messages_mark_viewed", "chat_id" to news, "message_ids" to listOf(post))

        openChat("Погода")
        ui.waitFor("Солнечно")
        // Opening "Погода" marks Gleb's post viewed by Alla, so its views_here becomes 1.
        eventually { gleb.call("broadcast_post_stats", "source_message_id" to sunny).getValue("views_here").jsonPrimitive.int == 1 }
        ui.onNodeWithContentDescription("Назад").performClick()
        ui.waitFor("Новости")
        ui.onAllNodesWithText("Новости")[0].performClick()
        // The owner sees one view here and one in all on her channel.
        ui.waitFor("👁 1 здесь · 1 всего")
        ui.onNodeWithText("👁 1").assertExists()
    }

    @Test
    fun ownerSeesTheJoinBellWithThePendingCountAndOpensTheQueue() {
        val chat = ownChat("Olesya", "group", "Хор", "Ivan", "Yana")
        // public_moderated makes joining wait for approval.
        runBlocking { ApiEndpoints.updateChatSettings(chat, JsonObject(mapOf("privacy_mode" to JsonPrimitive("public_moderated")))) }
        peer("Nina").call("join_request_submit", "chat_id" to chat, "message" to "Пою альтом")
        openChat("Хор")
        // Three members: the owner, Ivan and Yana; Nina's request is only pending.
        ui.waitFor("3 участника")
        eventually { ui.onAllNodesWithContentDescription("Заявки на вступление").fetchSemanticsNodes().isNotEmpty() }
        // Exactly one node reading "1", the bell's pending count.
        eventually { ui.onAllNodesWithText("1").fetchSemanticsNodes().size == 1 }
        ui.onNodeWithContentDescription("Заявки на вступление").performClick()
        ui.waitFor("Открыть полный экран (1)")
        // Scrolled into view first, since clicking a node off screen may not reach it.
        ui.onNodeWithText("Открыть полный экран (1)").performScrollTo().performClick()
        ui.waitFor("Пою альтом")
    }

    // Tall enough that the chat info list composes its join button.
    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    fun nonMemberFindsAPublicChatAndSubmitsAJoinRequest() {
        app.onboardingDone()
        val me = app.signIn("Daria")
        val boris = peer("Boris")
        // Boris's group, which Daria is not in; it is then made public_moderated.
        val chat = boris.call("create_chat", "type" to "group", "name" to "Шахматы").getValue("chat").jsonObject.getValue("id").jsonPrimitive.content
        boris.call("update_chat_settings", "chat_id" to chat, "privacy_mode" to "public_moderated")
        app.launch()
        ui.waitFor("Чаты")
        ui.onNodeWithContentDescription("Поиск").performClick()
        ui.onNodeWithText("Чаты").performClick()
        // A lowercase prefix finds the chat by its title.
        ui.onNode(hasSetTextAction()).performTextInput("шахм")
        ui.waitFor("Шахматы")
        ui.onNodeWithText("Шахматы").performClick()
        // The chat's title opens its info; a chat that takes requests asks for one.
        ui.waitFor("Шахматы")
        ui.onAllNodesWithText("Шахматы")[0].performClick()
        ui.waitFor("Вступить в чат")
        ui.onNodeWithText("Вступить в чат").performClick()
        ui.onNodeWithText("Сообщение администратору (необязательно)").performTextInput("Играю с детства")
        ui.onNodeWithText("Отправить заявку").performClick()
        // After submitting, the info screen is shown again.
        ui.waitFor("Информация")
        // Boris's pending list holds exactly one request, from Daria with her message.
        val pending = boris.call("join_request_list", "chat_id" to chat, "status" to "pending").getValue("requests").jsonArray.single().jsonObject
        assertEquals(me, pending.getValue("user_id").jsonPrimitive.content)
        assertEquals("Играю с детства", pending.getValue("message").jsonPrimitive.content)
    }
}
