/*
 * Builds the content lambda for an indexed lazy-list item that shows one chat message from items
 * as a card, with a small sender and time header above the text. The message is looked up by index
 * only at composition, so the item count paired with this lambda must not exceed the size of the
 * captured list, or items[index] throws.
 */
package ru.calneria.app.ui.business.overview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/* ---------------------------------------------------------------- */
/*  Request Detail + Chat                                           */
/* ---------------------------------------------------------------- */
internal fun RequestItemContent(
    items: List<JsonObject>
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val msg = items[index]
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
    )
    {
        Column(modifier = Modifier.padding(12.dp))
        {
            // Falls back from the display name to the raw sender id, then to "?"; for
            // {"sender_id":"42"} with no created_at the header reads "42 · ".
            val sender =
                msg["sender_name"]
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?: msg["sender_id"]
                        ?.jsonPrimitive
                        ?.contentOrNull
                        ?: "?"
            // The timestamp is shown as stored, with no parsing or formatting.
            val time =
                msg["created_at"]
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?: ""
            Text(
                "$sender · $time",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            Spacer(
                Modifier.height(4.dp)
            )
            // Missing or JSON-null text gives an empty line under the header.
            val text =
                msg["text"]
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?: ""
            Text(text)
        }
    }
}
