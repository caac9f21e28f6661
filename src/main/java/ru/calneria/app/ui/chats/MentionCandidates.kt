/*
 * Lists mention candidates under the chat input. Tapping one replaces the trailing "@query" with
 * "@name " and passes the new text to the view model.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlin.text.MatchResult

@Composable
internal fun MentionCandidates(
    candidates: List<String>,
    tail: MatchResult,
    viewModel: ChatViewModel,
    inputText: MutableState<String>,
) {
    // Replaces the trailing "@query" in the input with the chosen name.
    val onInsert = { displayName: String ->
        val query = tail.groupValues[1]
        val atPos = inputText.value.length - query.length - 1
        val newText = inputText.value.substring(0, atPos) + "@$displayName "
        inputText.value = newText
        viewModel.onInputChanged(inputText.value)
    }
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        // Names appear in list order, and an empty list renders nothing.
        candidates.forEach { name ->
            Text(
                text = "@$name",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onInsert(name) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
