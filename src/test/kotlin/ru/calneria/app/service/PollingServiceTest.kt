/*
 * Checks that PollingService turns a new message into a notification unless its chat is listed as
 * muted. The test signs in, starts the service, and has StubPeer create a direct chat and a group
 * it adds the user to. It marks the group muted in shared preferences, then sends one message to
 * each chat. It waits for the first notification and asserts it is the only one, titled with the
 * sender and carrying the direct chat's text.
 */
package ru.calneria.app.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.waitFor

@RunWith(RobolectricTestRunner::class)
class PollingServiceTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = AppRule()

    @Test
    fun aNewMessageIsNotifiedUnlessItsChatIsMuted() {
        val me = app.signIn("Kira")
        // The service is created and started with start id 1 before any chat exists, so it sees
        // both messages as new.
        val polling = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1)
        val nm = shadowOf(app.context.getSystemService(NotificationManager::class.java))
        StubPeer("Lev").use { peer ->
            val direct = peer.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            val muted = peer.call("create_chat", "type" to "group", "name" to "Шум")["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            peer.call("add_chat_member", "chat_id" to muted, "user_id" to me)
            // The muted set is written with commit, which returns only after the write, so it is
            // in place before either message is sent.
            app.context.getSharedPreferences("calneria_muted_chats", Context.MODE_PRIVATE).edit()
                .putStringSet("muted_ids", setOf(muted)).commit()

            // The muted message is sent first, which the ordering comment below relies on.
            peer.call("send_message", "chat_id" to muted, "text" to "не покажется")
            peer.call("send_message", "chat_id" to direct, "text" to "Привет, Кира")
            // Events come in order, so the muted chat's message was handled before this one shows.
            waitFor { nm.allNotifications.isNotEmpty() }

            // single() fails if the muted chat's message was also notified.
            val shown = nm.allNotifications.single()
            assertEquals("Lev", shown.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Lev: Привет, Кира", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        }
        // The service is destroyed by hand once the peer is closed.
        polling.destroy()
    }
}
