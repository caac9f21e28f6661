/*
 * Dialog for starting a chat, with type chips that switch between two modes. Direct mode shows a
 * user search field whose results are tapped to create a chat, while group and channel mode show a
 * name field and a confirm button. Each keystroke cancels the previous search job and launches a
 * new one. Results, error text and progress flags are MutableState holders passed into the suspend
 * helpers newChatDialogSearchUsers, newChatDialogCreateDirectChat and newChatDialogCreateChat. The
 * dialog itself only starts the work and renders what those holders contain.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.UserSearchResult

/**
 * Новый чат: личный — поиск собеседника и тап по нему, группа или канал — название и «Создать».
 * [onChatCreated] получает id, название и тип созданного чата.
 */
@Composable
fun NewChatDialog(
    viewModel: ChatListViewModel,
    onDismiss: () -> Unit,
    onChatCreated: (chatId: String, chatName: String, chatType: String) -> Unit,
) {
    // Tied to the dialog's composition, so leaving it cancels any search or creation still
    // running.
    val scope = rememberCoroutineScope()
    // Holds "direct", "group" or "channel", the first values of the chip pairs, and both the mode
    // check and the confirm button compare against these literals.
    val selectedType = remember { mutableStateOf("direct") }
    val groupName = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val users = remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val isSearching = remember { mutableStateOf(false) }
    val isCreating = remember { mutableStateOf(false) }
    // Remembers the latest search so the next keystroke can cancel it before starting another.
    val searchJob = remember { mutableStateOf<Job?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новый чат") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a chip also clears the error, but the query, results and group name
                    // are kept when switching modes.
                    listOf("direct" to "Личный", "group" to "Группа", "channel" to "Канал").forEach { (type, label) ->
                        FilterChip(
                            selected = selectedType.value == type,
                            onClick = { selectedType.value = type; errorText.value = null },
                            label = { Text(label) },
                        )
                    }
                }
                // Compares against the same "direct" literal as the chip list, so renaming a type
                // means changing both places.
                if (selectedType.value == "direct") {
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { q ->
                            query.value = q
                            errorText.value = null
                            searchJob.value?.cancel()
                            if (q.isBlank()) {
                                // A blank query empties the results without launching a search;
                                // the previous job was already cancelled just above.
                                users.value = emptyList()
                            } else {
                                // Set before launching so the progress bar appears at once, and
                                // the query is trimmed before it is searched.
                                isSearching.value = true
                                searchJob.value = scope.launch { newChatDialogSearchUsers(q.trim(), users, errorText, isSearching) }
                            }
                        },
                        label = { Text("Имя или email") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // One bar covers both searching and creating a direct chat.
                    if (isSearching.value || isCreating.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                    LazyColumn(Modifier.heightIn(max = 280.dp)) {
                        // Keyed by user id, so duplicate ids in the results would make LazyColumn
                        // throw.
                        items(users.value, key = { it.id }) { user ->
                            ListItem(
                                headlineContent = { Text(user.displayName) },
                                supportingContent = { Text(user.email) },
                                modifier = Modifier.clickable(
                                    enabled = !isCreating.value,
                                    onClick = UserClickAction({ picked ->
                                        isCreating.value = true
                                        // isCreating is set before launching, and on the next
                                        // recomposition the rows stop accepting taps, which keeps
                                        // a repeat tap from starting a second creation.
                                        scope.launch { newChatDialogCreateDirectChat(viewModel, picked, onChatCreated, errorText, isCreating) }
                                    }, user),
                                ),
                            )
                        }
                    }
                } else {
                    // A single name field serves both group and channel; only its label depends on
                    // the type.
                    OutlinedTextField(
                        value = groupName.value,
                        onValueChange = { groupName.value = it; errorText.value = null },
                        label = { Text(if (selectedType.value == "channel") "Название канала" else "Название группы") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The error line is shown under either mode.
                errorText.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (selectedType.value != "direct") {
                // Only shown for group and channel, and disabled while the name is blank or a
                // creation runs. The selectedType holder itself is passed, so the helper reads the
                // type when it runs.
                TextButton(
                    onClick = {
                        isCreating.value = true
                        scope.launch { newChatDialogCreateChat(viewModel, onChatCreated, selectedType, groupName, errorText, isCreating) }
                    },
                    enabled = groupName.value.isNotBlank() && !isCreating.value,
                    content = CreateButtonContent,
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = CancelButtonContent) },
    )
}
