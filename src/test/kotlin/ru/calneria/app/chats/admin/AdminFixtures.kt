package ru.calneria.app.chats.admin

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.transport.TransportManager

/** Set-up steps of the admin-area tests, done as the signed-in user through the app's own API. */
object AdminFixtures {
    fun group(name: String, vararg memberIds: String): String = runBlocking {
        TransportManager.api.createChat("group", null, name, memberIds.toList())["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
    }

    /** A role with [permissions] given to [userId]; returns the role id. */
    fun grant(chatId: String, userId: String, name: String, vararg permissions: String): String = runBlocking {
        val role = ApiEndpoints.chatRoleCreate(chatId, name)
        ApiEndpoints.chatRoleSetPermissions(role.roleId, permissions.toList())
        ApiEndpoints.chatRoleAssign(chatId, userId, role.roleId)
        role.roleId
    }
}

/**
 * Lets a screen catch up before a wait looks again: runs the main looper one frame on (the dialogs'
 * windows lay out on its frames) and sends the pending snapshot changes on. Without it the invite uses
 * dialog at times kept its spinner after the uses had come.
 */
private fun settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    Snapshot.sendApplyNotifications()
}

fun ComposeTestRule.waitFor(text: String, timeoutMs: Long = 20_000) = try {
    waitUntil(timeoutMs) {
        settle()
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
} catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
    // The screen as it stands tells why the text never came.
    throw AssertionError("«$text» not shown; screen: ${onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE)}", e)
}

fun ComposeTestRule.waitGone(text: String, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) {
    settle()
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
}

/**
 * Taps [button] in the confirmation dialog that a tap just opened, once its window is there (it is laid
 * out a frame later); the last match, as a title may say the same.
 */
fun ComposeTestRule.confirm(button: String) {
    val inDialog = hasText(button) and hasAnyAncestor(isDialog())
    waitUntil(20_000) { settle(); onAllNodes(inDialog).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(inDialog).onLast().performClick()
}
