/*
 * Builds the content lambda for a single lazy-list item that shows one request as a full-width
 * card: a bold subject, a small status and priority line, a gap, then the message body. Each field
 * is read from the optional JSON object with its own fallback, so a null request still renders a
 * card filled with defaults.
 */
package ru.calneria.app.ui.business.overview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The lambda captures req here and reads it only when the item is composed; it takes no index, so
 * it suits one standalone item.
 */
internal fun RequestDetailItem(
    req: JsonObject?
): @Composable LazyItemScope.() -> Unit =
    {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        )
        {
            Column(modifier = Modifier.padding(12.dp))
            {
                // A null request, a missing key or a JSON null all give the placeholder; a nested
                // object or array under the key makes jsonPrimitive throw instead.
                val subject =
                    req?.get("subject")
                        ?.jsonPrimitive
                        ?.contentOrNull
                        ?: "(без темы)"
                androidx.compose.material3.Text(
                    subject,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    fontSize = 18.sp
                )
                val status =
                    req?.get("status")
                        ?.jsonPrimitive
                        ?.contentOrNull
                        ?: ""
                // Unlike status, priority has a non-empty default, so {"status":"open"} shows
                // "Статус: open · Приоритет: normal".
                val priority =
                    req?.get("priority")
                        ?.jsonPrimitive
                        ?.contentOrNull
                        ?: "normal"
                androidx.compose.material3.Text(
                    "Статус: $status · Приоритет: $priority",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                Spacer(
                    Modifier.height(8.dp)
                )
                val message =
                    req?.get("message")
                        ?.jsonPrimitive
                        ?.contentOrNull
                        ?: ""
                androidx.compose.material3.Text(
                    message
                )
            }
        }
    }
