/*
 * Shows the server address row in one of two modes chosen by editingServer. In display mode it is
 * a SimpleRow. In edit mode it is a text field with OK and cancel buttons. serverField holds the
 * draft text shared by both modes, and ApiClient stores the committed value.
 */
package ru.calneria.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.calneria.app.data.api.ApiClient

@Composable
fun LazyItemScope.ServerSettingsRowContent(
    editingServer: MutableState<Boolean>,
    serverField: MutableState<String>,
    context: Context
) {
    if (editingServer.value) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Typing changes only the draft in serverField. Nothing is stored until OK is pressed.
            OutlinedTextField(
                value = serverField.value,
                onValueChange = { serverField.value = it },
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = {
                    if (serverField.value.isNotBlank()) {
                        ApiClient.setServerUrl(context, serverField.value.trim())
                        editingServer.value = false
                    }
                }
            ) { Text("OK") }
            // Cancel reloads the draft from the stored URL, so the display row drops unsaved
            // edits.
            TextButton(
                onClick = {
                    serverField.value = ApiClient.getServerUrl()
                    editingServer.value = false
                }
            ) { Text("Отмена") }
        }
    } else {
        // The display reads the draft state, not ApiClient directly, so it shows whatever OK or
        // cancel last left there.
        val serverUrl = serverField.value
        SimpleRow("Адрес сервера", serverUrl) { editingServer.value = true }
    }
}
