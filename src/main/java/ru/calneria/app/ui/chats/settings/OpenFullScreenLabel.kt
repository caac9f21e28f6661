/*
 * Composable row label whose RowScope receiver means it can only be called inside a Row, such as a
 * button's content.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

@Composable
internal fun RowScope.OpenFullScreenLabel(rq: List<JsonObject>) {
    // Uses only the list's size, so "Open full screen" becomes e.g. "(3)"-suffixed for three
    // items.
    Text("Открыть полный экран (${rq.size})")
}
