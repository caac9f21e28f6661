package ru.calneria.app.chats.admin

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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

fun ComposeTestRule.waitFor(text: String, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.waitGone(text: String, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
}
