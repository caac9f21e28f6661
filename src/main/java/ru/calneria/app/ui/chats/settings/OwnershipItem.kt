/*
 * Renders the ownership section as a lazy list item, reading owner status and chat info from State
 * holders so the item recomposes when either changes.
 */
package ru.calneria.app.ui.chats.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.serialization.json.JsonObject

/** Передача владения и покидание чата владельцем. */
internal class OwnershipItem(
    private val chatId: String,
    private val isOwner: State<Boolean>,
    private val chatInfo: State<JsonObject?>,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val ownerState = isOwner.value
        val chatInfoJson = chatInfo.value
        // Both the transfer callback and the owner-leave callback only show a toast through
        // context, and chatInfo may reach the section as null.
        OwnershipSection(
            chatId = chatId,
            isOwner = ownerState,
            chatInfo = chatInfoJson,
            onTransferOwnership = {
                context.showToast("Передача владения появится отдельно")
            },
            onLeave14dOwned = {
                context.showToast("Покидание владельцем (14-дн.) появится отдельно")
            },
        )
    }
}
