/*
 * Edits which roles of the main chat may see a private paired chat. A ViewModel built for the pair
 * of chat ids holds the role list, the selected role ids, a loading flag and an error as flows
 * that this screen collects. Each chip tap computes the new selection and passes it to the
 * ViewModel's save; a failure message comes back through a callback and is shown in a snackbar.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/** Какие роли основного чата видят приватный парный чат. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivatePairedVisibilityScreen(pairedChatId: String, mainChatId: String, onBack: () -> Unit) {
    // The key ties the ViewModel to this paired chat, so another paired chat id gets its own
    // instance built with its own ids.
    val vm: PairedVisibilityViewModel = viewModel(
        key = "paired-visibility:$pairedChatId",
        factory = object : ViewModelProvider.Factory {
            // The factory returns PairedVisibilityViewModel whatever class is asked for, which
            // matches because the requested type is that class.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PairedVisibilityViewModel(pairedChatId, mainChatId) as T
        },
    )
    val roles by vm.roles.collectAsState()
    val selected by vm.selectedRoleIds.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Видимость парного чата") }, navigationIcon = { BackButtonContent(onBack)() })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Text(
                "Роли основного чата, которым виден этот чат",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The spinner shows only before any roles exist, and a non-null error replaces the
            // chips even when roles are loaded.
            when {
                loading && roles.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                error != null -> Text(error!!, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
                else -> FlowChips(roles.map { it.roleId to it.name }, selected) { rid ->
                    val next = if (rid in selected) selected - rid else selected + rid
                    // showSnackbar suspends, so it is launched in the screen's scope; a null err
                    // means the save succeeded and nothing is shown.
                    vm.save(next) { err -> if (err != null) scope.launch { snackbar.showSnackbar(err) } }
                }
            }
        }
    }
}
