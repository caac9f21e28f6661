/*
 * Shows one contact's page, with a button that asks the server for a direct chat with them, the
 * contact groups they belong to, and a dialog for adding them to another group. Group data comes
 * from ContactGroupsViewModel flows collected as state. The screen asks the view model to load all
 * groups and the contact's own groups, then calls back into it to add or remove membership. The
 * chat request goes straight through ApiEndpoints, and onOpenChat receives the id the server
 * returns.
 */
package ru.calneria.app.ui.contacts

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.ui.contacts.`ComposableSingletons$ContactDetailScreenKt` as S

/** Карточка контакта: личный чат и группы, в которые он входит. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactDetailScreen(
    userId: String,
    initialDisplayName: String?,
    onBack: () -> Unit,
    onOpenChat: (chatId: String, name: String) -> Unit = { _, _ -> },
    vm: ContactGroupsViewModel = viewModel(),
) {
    val context = LocalContext.current
    // This scope is tied to the screen's composition, so a chat request still pending when the
    // screen leaves is cancelled.
    val scope = rememberCoroutineScope()
    val groups by vm.groups.collectAsState()
    val memberGroups by vm.memberGroups.collectAsState()
    val error by vm.error.collectAsState()
    val showAdd = remember { mutableStateOf(false) }
    // Only a null display name falls back to the id, so an empty string is shown as it is.
    val name = initialDisplayName ?: userId

    // Keyed on userId, so opening a different contact reloads both lists. All groups are needed to
    // work out which ones the contact can still join.
    LaunchedEffect(userId) {
        vm.loadGroups()
        vm.loadMemberGroups(userId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(name) },
                navigationIcon = { IconButton(onClick = onBack, content = S.lambda_1) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Text(name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Button(onClick = {
                scope.launch {
                    // runCatching sends any thrown error to the failure branch, which shows a
                    // Toast instead of crashing the coroutine. On success the chat opens under the
                    // same name as this header.
                    runCatching { ApiEndpoints.createChat("direct", userId) }
                        .onSuccess { onOpenChat(it.id, name) }
                        .onFailure { Toast.makeText(context, "Ошибка: ${it.message}", Toast.LENGTH_SHORT).show() }
                }
            }) { Text("Написать") }
            Spacer(Modifier.height(16.dp))
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // One row per group the contact is in: a color dot from parseHex, the name filling the
            // free width, and a button that asks the view model to take the contact out of that
            // group.
            for (g in memberGroups) {
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(12.dp).clip(CircleShape).background(parseHex(g.color)))
                    Spacer(Modifier.width(12.dp))
                    Text(g.name, Modifier.weight(1f))
                    IconButton(onClick = { vm.removeMember(g.id, userId) }, content = S.lambda_2)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Clearing the error first hides a message left over from an earlier action while the
            // user picks a group.
            OutlinedButton(onClick = { vm.clearError(); showAdd.value = true }) {
                S.lambda_4()
                Spacer(Modifier.width(4.dp))
                S.lambda_3()
            }
        }
    }

    if (showAdd.value) {
        // Only groups the contact is not already in are offered, matched by id. For example,
        // groups A, B and C with membership in B leave A and C, and membership in every group
        // leaves the dialog empty.
        val candidates = groups.filter { g -> memberGroups.none { it.id == g.id } }
        AlertDialog(
            onDismissRequest = { showAdd.value = false },
            confirmButton = { TextButton(onClick = { showAdd.value = false }, content = S.lambda_5) },
            title = S.lambda_6,
            text = {
                Column {
                    for (g in candidates) {
                        Text(
                            g.name,
                            Modifier.fillMaxWidth().clickable {
                                // The dialog closes only when addMember calls the callback it is
                                // given. The confirm button and an outside tap close it without
                                // adding anything.
                                vm.addMember(g.id, userId) { showAdd.value = false }
                            }.padding(vertical = 10.dp),
                        )
                    }
                }
            },
        )
    }
}
