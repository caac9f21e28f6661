/*
 * Shows InteractionsSettingsViewModel's interaction settings as one scrolling list: who may
 * contact or see the user, blocked users, content marks to hide, and blog options. Every value
 * comes from a view-model StateFlow, and every change goes back through a view-model call. There
 * are two separate save buttons: saveGeneral under the who-may choices and saveBlogs under the
 * blog toggles. Each is disabled while its own saving flag is true. Until loading turns false,
 * only a spinner is shown.
 */
package ru.calneria.app.ui.settings.interactions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.calneria.app.ui.settings.RadioRow
import ru.calneria.app.ui.settings.SectionHeader
import ru.calneria.app.ui.settings.SettingsToggleRow
import ru.calneria.app.ui.settings.SimpleRow

/** Кто может писать, упоминать, видеть онлайн и аватар, добавлять в группы. */
private val WHO_OPTIONS = listOf("everyone" to "Все", "contacts" to "Только контакты", "nobody" to "Никто")

/** Взаимодействия: кто что может, чёрный список, скрытые метки контента и настройки блогов. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InteractionsSettingsScreen(navController: NavController, vm: InteractionsSettingsViewModel = viewModel()) {
    // collectAsState without an initial value means each of these is a StateFlow; each new value
    // recomposes the screen.
    val dmWho by vm.dmWho.collectAsState()
    val mentionWho by vm.mentionWho.collectAsState()
    val onlineWho by vm.onlineWho.collectAsState()
    val avatarWho by vm.avatarWho.collectAsState()
    val groupAddWho by vm.groupAddWho.collectAsState()
    val hideComments by vm.hideCommentsGlobal.collectAsState()
    val blocked by vm.blockedUsers.collectAsState()
    val catalog by vm.marksCatalog.collectAsState()
    val blockedMarks by vm.blockedMarks.collectAsState()
    val disableAutosave by vm.disablePostAutosave.collectAsState()
    val loading by vm.loading.collectAsState()
    val generalSaving by vm.generalSaving.collectAsState()
    val blogsSaving by vm.blogsSaving.collectAsState()
    val generalStatus by vm.generalStatus.collectAsState()
    val blogsStatus by vm.blogsStatus.collectAsState()
    val blockError by vm.blockError.collectAsState()
    // Text typed for blocking lives only in this composable and is cleared only when blockUser
    // invokes its callback.
    val blockInput = remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Взаимодействия") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        if (loading) {
            // return@Scaffold leaves the content lambda, so none of the list is composed while
            // loading.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item { SectionHeader("Кто может") }
            // Each row receives the same three code/label pairs, its current value from the view
            // model and the matching view-model setter.
            item { RadioRow("Писать в личные сообщения", WHO_OPTIONS, dmWho, vm::setDmWho) }
            item { RadioRow("Упоминать меня", WHO_OPTIONS, mentionWho, vm::setMentionWho) }
            item { RadioRow("Видеть, что я в сети", WHO_OPTIONS, onlineWho, vm::setOnlineWho) }
            item { RadioRow("Видеть мой аватар", WHO_OPTIONS, avatarWho, vm::setAvatarWho) }
            item { RadioRow("Добавлять меня в группы", WHO_OPTIONS, groupAddWho, vm::setGroupAddWho) }
            item {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled while generalSaving is true, so this button cannot start a second
                    // save before the first one ends.
                    Button(onClick = vm::saveGeneral, enabled = !generalSaving) { Text("Сохранить") }
                    // Status text from the view model; nothing is drawn while it is null.
                    generalStatus?.let { Text(it, Modifier.padding(start = 12.dp)) }
                }
            }
            item { HorizontalDivider() }
            item { SectionHeader("Чёрный список") }
            // Navigates to the blockedContacts route.
            item { SimpleRow("Заблокированные контакты", "") { navController.navigate("blockedContacts") } }
            // Each blocked ID is its own item key, so the list must not hold the same ID twice,
            // because LazyColumn rejects duplicate keys.
            items(blocked.size, key = { blocked[it] }) { i ->
                Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(blocked[i], Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    IconButton(onClick = { vm.unblockUser(blocked[i]) }) { Icon(Icons.Default.Close, contentDescription = "Разблокировать") }
                }
            }
            item {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = blockInput.value,
                        onValueChange = { blockInput.value = it },
                        placeholder = { Text("ID пользователя") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // Passes the raw field text, even when empty, to blockUser; the field is
                    // cleared only through the callback.
                    Button(onClick = { vm.blockUser(blockInput.value) { blockInput.value = "" } }, Modifier.padding(start = 8.dp)) {
                        Text("Заблокировать")
                    }
                }
                // The error is drawn inside the same item, under the input row.
                blockError?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            }
            item { HorizontalDivider() }
            item { SectionHeader("Скрывать метки контента") }
            // Keys get a mark/ prefix, so a mark code cannot collide with a blocked-user ID key in
            // the same LazyColumn.
            items(catalog.size, key = { "mark/${catalog[it].code}" }) { i ->
                val mark = catalog[i]
                // Checked state is derived from blockedMarks on every recomposition rather than
                // kept locally.
                val checked = mark.code in blockedMarks
                // A tap on the row sends the inverse of the current state, while the checkbox
                // sends the value it reports; both paths end in the same toggleMark call.
                Row(
                    Modifier.fillMaxWidth().clickable { vm.toggleMark(mark.code, !checked) }.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = checked, onCheckedChange = { vm.toggleMark(mark.code, it) })
                    Text(mark.titleRu)
                }
            }
            item { HorizontalDivider() }
            item { SectionHeader("Блоги") }
            item { SettingsToggleRow("Скрывать комментарии", "Во всех блогах", hideComments, vm::setHideCommentsGlobal) }
            item { SettingsToggleRow("Не сохранять черновики постов", "Отключить автосохранение", disableAutosave, vm::setDisablePostAutosave) }
            item {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // saveBlogs has its own saving flag and status text, independent of the
                    // general section's.
                    Button(onClick = vm::saveBlogs, enabled = !blogsSaving) { Text("Сохранить") }
                    blogsStatus?.let { Text(it, Modifier.padding(start = 12.dp)) }
                }
            }
        }
    }
}
