/*
 * Renders the chat's subscriptions section as one lazy-list item: a full-width rounded card
 * wrapping SubscriptionsCardContent, followed by a 16 dp gap. Both navigation callbacks and the
 * two permission state holders are forwarded unchanged, with the holders passed themselves rather
 * than their current values.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SubscriptionsCardItem(
    private val onOpenOutgoingSubscriptions: (chatId: String) -> Unit,
    private val chatId: String,
    private val onOpenIncomingSubscriptions: (chatId: String) -> Unit,
    private val canSubscribeExternalBroadcastState: MutableState<Boolean>,
    private val canSeeBroadcastStatsState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Insets the card by 16 dp on each side; vertical padding is zero because the gap below
        // comes from the Spacer instead.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 0.dp),
            shape = RoundedCornerShape(12.dp),
        ) {
            SubscriptionsCardContent(
                onOpenOutgoingSubscriptions = onOpenOutgoingSubscriptions,
                chatId = chatId,
                onOpenIncomingSubscriptions = onOpenIncomingSubscriptions,
                canSubscribeExternalBroadcastState = canSubscribeExternalBroadcastState,
                canSeeBroadcastStatsState = canSeeBroadcastStatsState,
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}
