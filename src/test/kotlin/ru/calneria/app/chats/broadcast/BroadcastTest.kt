/*
 * Tests broadcast subscriptions and view counts through the ChatAdminNavHost routes for outgoing
 * subscriptions, incoming subscriptions and topic stats. A source group gets a broadcast topic and
 * a destination group gets a plain topic. A subscription then links the two, made either by a peer
 * given the subscribe_external_broadcast right or by the signed-in user directly. The rule chain
 * matches the admin tests, with AppRule outside PollingServiceRule, and the shared waitFor and
 * confirm helpers drive the screens.
 */
package ru.calneria.app.chats.broadcast

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calneria.app.chats.admin.AdminFixtures
import ru.calneria.app.chats.admin.confirm
import ru.calneria.app.chats.admin.waitFor
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.testing.PollingServiceRule
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.ChatAdminNavHost
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.chats.broadcast.BroadcastInlineStats

@RunWith(RobolectricTestRunner::class)
class BroadcastTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    private val app = AppRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(PollingServiceRule())
    private val ui get() = app.compose

    /**
     * Creates a topic flagged as broadcast and returns its id; topic below creates an ordinary
     * one.
     */
    private fun broadcastTopic(chat: String) = runBlocking { ApiEndpoints.chatTopicCreate(chat, "Лента", isBroadcast = true) }.topicId
    private fun topic(chat: String) = runBlocking { ApiEndpoints.chatTopicCreate(chat, "Входящие") }.topicId

    @Test
    fun aPeersSubscriptionShowsInOutgoingAndIsUnsubscribed() {
        app.signIn("Olga")
        StubPeer("Vera").use { vera ->
            val source = AdminFixtures.group("Канал")
            val feed = broadcastTopic(source)
            val chat = AdminFixtures.group("Клуб", vera.userId)
            val inbox = topic(chat)
            // The peer is a member of the destination only and gets a role with the subscribe
            // right, so the subscribe call below comes from a peer holding that right.
            AdminFixtures.grant(chat, vera.userId, "editor", "subscribe_external_broadcast")
            app.show { ChatAdminNavHost("outgoingSubscriptions/$chat") }
            // The empty state comes first, so the subscription must appear while the screen is
            // already open.
            ui.waitFor("Этот чат ни на что не подписан")
            vera.call("broadcast_subscribe", "source_chat_id" to source, "source_topic_id" to feed,
                "destination_chat_id" to chat, "destination_topic_id" to inbox)
            // An outgoing subscription is listed as the source chat id and the topic id joined by
            // a slash.
            ui.waitFor("$source / $feed")
            ui.onNodeWithText("Отписаться").performClick()
            // The first tap opens the confirm dialog; confirm then taps the dialog's own button,
            // which has the same text.
            ui.confirm("Отписаться")
            ui.waitFor("Отписались")
            ui.waitFor("Этот чат ни на что не подписан")
        }
    }

    @Test
    fun incomingSubscriptionIsForceUnsubscribed() {
        app.signIn("Oksana")
        val source = AdminFixtures.group("Канал")
        val feed = broadcastTopic(source)
        val chat = AdminFixtures.group("Клуб")
        // The signed-in user subscribes before the screen opens, and the incoming list is opened
        // on the source chat.
        runBlocking { ApiEndpoints.broadcastSubscribe(source, feed, chat, topic(chat)) }
        app.show { ChatAdminNavHost("incomingSubscriptions/$source") }
        ui.waitFor("Отключить")
        ui.onNodeWithText("Отключить").performClick()
        ui.confirm("Отключить")
        // No text is awaited after the forced unsubscribe, so the wait polls the server until the
        // source's incoming list is empty.
        ui.waitUntil(20_000) { runBlocking { ApiEndpoints.broadcastListSubscriptionsIncoming(source) }.isEmpty() }
    }

    @Test
    fun topicStatsAndTheInlineReachShowThePostsViews() {
        app.signIn("Olesya")
        StubPeer("Petr").use { petr ->
            val source = AdminFixtures.group("Канал", petr.userId)
            val feed = broadcastTopic(source)
            // Posts into the source as the signed-in user and reads the message id from the
            // response's message object.
            val post = runBlocking { TransportManager.api.sendMessage(source, "Первый пост", null, "c1", false) }
                .getValue("message").jsonObject.getValue("id").jsonPrimitive.content
            // The peer marks the post as viewed, which gives it exactly one view.
            petr.call("chat_messages_mark_viewed", "chat_id" to source, "message_ids" to listOf(post))
            // The inline stats for the post and the topic stats screen are shown together in one
            // Column.
            app.show {
                Column {
                    BroadcastInlineStats(post)
                    ChatAdminNavHost("topicStats/$feed")
                }
            }
            // Exactly two nodes must show this text, one from each view, so the inline stats and
            // the topic stats report the same single view.
            ui.waitUntil(20_000) { ui.onAllNodes(hasText("👁 1 здесь · 1 всего")).fetchSemanticsNodes().size == 2 }
        }
    }
}
