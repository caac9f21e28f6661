/*
 * Lists the user's support tickets from SupportTicketsViewModel, with sort chips, a button to
 * create a ticket and rows that open a ticket by id. The screen asks the view model to load when
 * it enters composition. Tickets, loading, error and sort arrive as StateFlows, and a chip tap
 * goes back through setSort. From those values the body shows a spinner, an empty message or the
 * list, with any error above it. TicketRow and StageBadge draw one ticket and its stage.
 */
package ru.calneria.app.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.calneria.app.data.api.SupportTicketModel

/** Мои обращения в поддержку: сортировка, список, создание нового. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportTicketsScreen(
    navController: NavController,
    vm: SupportTicketsViewModel = viewModel(),
) {
    val tickets by vm.tickets.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val sort by vm.sort.collectAsState()

    // Keyed on Unit, so load runs once each time the screen enters composition, not on
    // recomposition or when the sort changes.
    LaunchedEffect(Unit) { vm.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Мои обращения") },
                navigationIcon = { BackButtonContent(navController) },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { openSupportCreate(navController) }) {
                Icon(Icons.Filled.Add, contentDescription = "Новое обращение")
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per SupportSort entry, in declaration order; the chip equal to the
                // current sort is shown as selected.
                SupportSort.entries.forEach { s ->
                    FilterChip(
                        selected = sort == s,
                        onClick = { vm.setSort(s) },
                        label = { Text(sortLabel(s)) },
                    )
                }
            }
            // Drawn above the content, so an error after an earlier successful load appears
            // together with the old tickets.
            error?.let {
                Text(
                    "Не удалось загрузить: $it",
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp),
                )
            }
            when {
                // The spinner replaces the content only while the list is empty; a reload over
                // existing tickets keeps them visible.
                loading && tickets.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // With an error and no tickets, neither branch above applies, so the else branch
                // composes an empty list under the error text.
                tickets.isEmpty() && error == null -> Text(
                    "Обращений пока нет",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp),
                )
                else -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // The key lambda casts its argument to SupportTicketModel and returns its id,
                    // so ticket ids must be unique within the list.
                    items(
                        count = tickets.size,
                        key = ItemKeyLookup({ (it as SupportTicketModel).id }, tickets),
                        contentType = ItemContentTypeLookup(ItemKeyDefault, tickets),
                    ) { i ->
                        TicketRow(tickets[i]) { navController.navigate("support_ticket/${tickets[i].id}") }
                    }
                }
            }
        }
    }
}

@Composable
private fun TicketRow(t: SupportTicketModel, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Without a title, the row shows the category label; maxLines = 1 with weight(1f)
                // leaves room for the badge.
                Text(
                    t.title ?: SupportCategories.label(t.category),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                StageBadge(ticketStage(t))
            }
            // Shows lastMessageAt, or createdAt when lastMessageAt is null.
            Text(
                formatIsoShort(t.lastMessageAt ?: t.createdAt),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Плашка этапа обращения. */
@Composable
internal fun StageBadge(stage: SupportStage) {
    // This when has no else branch, so every SupportStage needs a label and a colour here.
    val (label, color) = when (stage) {
        SupportStage.OPEN -> "Открыт" to MaterialTheme.colorScheme.primaryContainer
        SupportStage.L1_CLOSED -> "Ответ дан" to MaterialTheme.colorScheme.tertiaryContainer
        SupportStage.CLOSED -> "Закрыт" to MaterialTheme.colorScheme.surface
        SupportStage.AUDITED -> "Проверен" to MaterialTheme.colorScheme.secondaryContainer
    }
    Surface(shape = RoundedCornerShape(6.dp), color = color) {
        Text(label, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}

/**
 * Also covers SupportSort without an else; the labels returned are what the chips show.
 */
private fun sortLabel(s: SupportSort): String = when (s) {
    SupportSort.CREATED_DESC -> "Новые"
    SupportSort.LAST_MESSAGE_DESC -> "По ответам"
    SupportSort.STATUS_OPEN_FIRST -> "Открытые"
}
