/*
 * Shows a chat's admin action log as a Compose screen, grouped by category, with filters, paging
 * and a revert dialog. AdminLogScreen obtains a per-chat AdminLogViewModel and collects its entry,
 * loading, cursor and filter state. User actions go back to the model only through setFilter,
 * loadMore and revert. Search text is held locally and passed to setFilter after a 300 ms pause.
 * Which row is expanded, which categories are collapsed and which entry is pending revert live
 * only in this composable's remembered state. Helpers below parse ISO timestamps for the period
 * chips, the 30-minute revert window and the row time label.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.calneria.app.data.api.AdminLogEntry
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Журнал действий администраторов чата.
 * - Сворачиваемая панель фильтров: поиск и период.
 * - Записи сгруппированы по категориям, категории можно сворачивать.
 * - Догрузка следующей страницы по next_cursor кнопкой «Ещё».
 * - Обратимые действия можно откатить в течение 30 минут.
 */
@Composable
fun AdminLogScreen(chatId: String, onBack: () -> Unit) {
    // ViewModel создаётся фабрикой, которой передаётся chatId.
    val factory = object : ViewModelProvider.Factory {
        // The factory ignores modelClass and always builds an AdminLogViewModel for this chatId,
        // so the cast holds only because viewModel<AdminLogViewModel> is the sole caller.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AdminLogViewModel(chatId) as T
    }
    // Throws if the composition has no store owner, since the view model has nowhere to be kept
    // across recompositions.
    val owner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // Owners with a default factory supply their own creation extras; any other owner gets
    // CreationExtras.Empty.
    val factoryCreationExtras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    // Ключ включает chatId — отдельная ViewModel на каждый чат.
    val vm = viewModel<AdminLogViewModel>(
        viewModelStoreOwner = owner,
        key = "admin_log_$chatId",
        factory = factory,
        extras = factoryCreationExtras,
    )
    // Each collected flow triggers recomposition of this screen when the view model emits.
    val entries by vm.entries.collectAsState()
    val counts by vm.counts.collectAsState()
    val loading by vm.loading.collectAsState()
    val nextCursor by vm.nextCursor.collectAsState()
    val filter by vm.filter.collectAsState()

    // The snackbar host and coroutine scope are remembered so revert results can be shown from a
    // non-suspending callback.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var filtersExpanded by remember { mutableStateOf(false) }
    // Only one row is expanded at a time: expanding another row replaces this id, and tapping the
    // same row again sets it back to null.
    var expandedId by remember { mutableStateOf<String?>(null) }
    // A non-null value is what shows the revert confirmation dialog at the bottom of this
    // function.
    var revertTarget by remember { mutableStateOf<AdminLogEntry?>(null) }

    // Локальное состояние поиска с дебаунсом. Приходит в VM только через setFilter.
    var searchLocal by remember(filter.textSearch) { mutableStateOf(filter.textSearch ?: "") }
    // Keyed on searchLocal, so each keystroke cancels the previous effect and only text left
    // unchanged for 300 ms reaches the view model.
    LaunchedEffect(searchLocal) {
        delay(300)
        val trimmed = searchLocal.trim()
        // Comparison is on trimmed text, so typing "ab " when the filter already holds "ab" sends
        // nothing; blank text is sent as null, which clears the search.
        if (trimmed != (filter.textSearch ?: "").trim()) {
            vm.setFilter(filter.copy(textSearch = if (searchLocal.isBlank()) null else searchLocal))
        }
    }

    // groupBy keeps categories in order of their first entry and entries in list order, and is
    // recomputed only when the entries list changes.
    val grouped = remember(entries) {
        entries.groupBy { it.category }
    }

    // Свёрнутые категории.
    val collapsed = remember { mutableStateMapOf<String, Boolean>() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AdminLogTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Быстрые фильтры — свёрнуто в одну строку, развернуть расшторкой.
            Surface(
                onClick = { filtersExpanded = !filtersExpanded },
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The bullet marks an active filter, but only periodFrom and textSearch are
                    // checked; a filter with only periodTo set shows no bullet.
                    Text(
                        if (filter.periodFrom != null || filter.textSearch != null) "Фильтры •" else "Фильтры",
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        if (filtersExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                    )
                }
            }
            // The panel stays composed only while expanded; the search text survives collapsing
            // because it lives in searchLocal.
            AnimatedVisibility(visible = filtersExpanded) {
                Column {
                    // Reset passes a default Filter; if its textSearch differs from the current
                    // one, the remember key on searchLocal clears the search field too.
                    FiltersPanel(
                        filter = filter,
                        searchText = searchLocal,
                        onSearchChange = { searchLocal = it },
                        onApply = { vm.setFilter(it) },
                        onReset = {
                            vm.setFilter(AdminLogViewModel.Filter())
                        },
                    )
                }
            }

            // The spinner replaces the list only on a load with nothing shown yet; while more
            // pages load, existing entries stay visible.
            if (loading && entries.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (entries.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "Записей не найдено",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // For each category the list gets one header item, followed by the entries
                    // unless that category is collapsed.
                    grouped.forEach { (category, categoryEntries) ->
                        val isCollapsed = collapsed[category] == true
                        // Заголовок категории.
                        stickyHeaderCompat {
                            CategoryHeader(
                                category = category,
                                count = categoryEntries.size,
                                collapsed = isCollapsed,
                                onToggle = { collapsed[category] = !isCollapsed },
                            )
                        }
                        // A collapsed category adds no entry items, so its rows leave composition
                        // and are rebuilt when it is expanded.
                        if (!isCollapsed) {
                            // Entry ids serve as LazyColumn keys and must be unique across all
                            // categories, since Compose rejects a key used twice in one list.
                            items(categoryEntries, key = { it.id }) { entry ->
                                AdminLogRow(
                                    entry = entry,
                                    expanded = expandedId == entry.id,
                                    onToggleExpand = {
                                        expandedId = if (expandedId == entry.id) null else entry.id
                                    },
                                    onRevert = { revertTarget = entry },
                                )
                            }
                        }
                    }
                    // Бесконечный скролл — кнопка «Ещё».
                    if (nextCursor != null) {
                        // The "Ещё" button is shown only while the model exposes a cursor; each
                        // tap calls loadMore.
                        item {
                            TextButton(onClick = { vm.loadMore() }) {
                                Text("Ещё")
                            }
                        }
                    }
                }
            }
        }
    }

    // Диалог подтверждения отката.
    revertTarget?.let { t ->
        val withinWindow = canStillRevert(t.createdAt)
        // The dialog uses the entry captured at tap time, so its text does not change even if the
        // list reloads meanwhile.
        AlertDialog(
            onDismissRequest = { revertTarget = null },
            title = { Text(AdminRevertLabel) },
            text = {
                Column {
                    Text(AdminLogTemplates.render(t.action, t.actorName, t.targetName, t.payload))
                    Spacer(Modifier.height(8.dp))
                    // Past the window the dialog only warns; confirming still sends the revert
                    // request.
                    if (!withinWindow) {
                        Text(
                            "Окно отката (30 минут) истекло — сервер может вернуть ошибку.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    revertTarget = null
                    vm.revert(t.id) { error ->
                        if (error != null) {
                            // showSnackbar suspends, so both outcomes launch it in the remembered
                            // scope; the dialog has already been closed before revert was called.
                            scope.launch { snackbar.showSnackbar(error) }
                        } else {
                            scope.launch { snackbar.showSnackbar("Действие отменено") }
                        }
                    }
                }) { Text(AdminRevertLabel) }
            },
            dismissButton = {
                TextButton(onClick = { revertTarget = null }) { Text("Отмена") }
            },
        )
    }
}

// --- Filters panel. Private, composеd в AdminLogScreen.

@Composable
private fun FiltersPanel(
    filter: AdminLogViewModel.Filter,
    searchText: String,
    onSearchChange: (String) -> Unit,
    onApply: (AdminLogViewModel.Filter) -> Unit,
    onReset: () -> Unit,
) {
    // Search, period chips and reset are stacked with 8 dp gaps inside the collapsible area.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = searchText,
            onValueChange = onSearchChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Поиск по имени") },
            singleLine = true,
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = if (searchText.isNotEmpty()) {
                {
                    // Clearing sets the local text to "", which after the debounce reaches
                    // setFilter as textSearch = null.
                    IconButton(onClick = { onSearchChange("") }) {
                        Icon(Icons.Default.Close, contentDescription = "Очистить")
                    }
                }
            } else {
                null
            },
        )
        Text("Период:", style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // "Сегодня" means the last 24 hours from now, not the calendar day; every chip clears
            // periodTo.
            PeriodChip(
                label = "Сегодня",
                filter = filter,
                daysOffset = 1,
                onClick = { onApply(filter.copy(periodFrom = isoDaysAgo(1), periodTo = null)) },
            )
            PeriodChip(
                label = "Неделя",
                filter = filter,
                daysOffset = 7,
                onClick = { onApply(filter.copy(periodFrom = isoDaysAgo(7), periodTo = null)) },
            )
            PeriodChip(
                label = "Месяц",
                filter = filter,
                daysOffset = 30,
                onClick = { onApply(filter.copy(periodFrom = isoDaysAgo(30), periodTo = null)) },
            )
            // A negative daysOffset marks the "all time" chip, which is selected whenever
            // periodFrom is null.
            PeriodChip(
                label = "Всё",
                filter = filter,
                daysOffset = -1,
                onClick = { onApply(filter.copy(periodFrom = null, periodTo = null)) },
            )
        }
        Row {
            TextButton(onClick = onReset) { Text("Сбросить") }
        }
    }
    // The divider sits outside the padded Column, so it spans the full width.
    HorizontalDivider()
}

@Composable
private fun PeriodChip(
    label: String,
    filter: AdminLogViewModel.Filter,
    daysOffset: Int,
    onClick: () -> Unit,
) {
    // Selection is inferred from how long ago periodFrom was. A week chip tapped now gives about 7
    // days and 1 second, toDays() truncates it to 7, and the chip stays selected until 8 full days
    // have passed.
    val selected = if (daysOffset < 0) {
        filter.periodFrom == null
    } else {
        val from = filter.periodFrom
        from != null && isoToDaysAgoApprox(from) == daysOffset
    }
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
    )
}

private fun isoDaysAgo(days: Int): String {
    // Instant.toString gives a UTC ISO-8601 string ending in Z, the form Instant.parse reads back
    // below.
    val instant = Instant.now().minus(Duration.ofDays(days.toLong()))
    return instant.toString()
}

private fun isoToDaysAgoApprox(iso: String): Int? {
    // Text Instant.parse cannot read gives null, so no day-based chip is selected for it.
    return try {
        val t = Instant.parse(iso)
        Duration.between(t, Instant.now()).toDays().toInt()
    } catch (e: Exception) {
        null
    }
}

// --- AdminLogRow. Одна строка аудита.

@Composable
private fun AdminLogRow(
    entry: AdminLogEntry,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    onRevert: () -> Unit,
) {
    // The revert button needs both a reversible action and a timestamp still inside the 30-minute
    // window.
    val canRevert = AdminLogTemplates.isReversible(entry.action) && canStillRevert(entry.createdAt)
    val shape = RoundedCornerShape(8.dp)
    // Tapping anywhere on the card toggles expansion through the parent, which owns expandedId.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clickable { onToggleExpand() },
        shape = shape,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Time is shown first and the rendered text takes the remaining width through
                // weight(1f).
                Text(
                    formatTime(entry.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    AdminLogTemplates.render(entry.action, entry.actorName, entry.targetName, entry.payload),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
            }
            // The expanded section repeats the rendered text and adds the revert button when
            // allowed.
            AnimatedVisibility(visible = expanded) {
                Column {
                    Text(
                        AdminLogTemplates.render(entry.action, entry.actorName, entry.targetName, entry.payload),
                    )
                    Spacer(Modifier.height(8.dp))
                    if (canRevert) {
                        // Кнопка «↩ Отменить» — только для обратимых категорий,
                        // только в пределах 30 минут.
                        TextButton(onClick = onRevert) {
                            // The minute count is read at composition time and is not refreshed
                            // while the row stays on screen.
                            Text("↩ Отменить (${minutesUntilRevertExpires(entry.createdAt)} мин)")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Minutes are truncated, so an entry created 29 min 59 s ago gives 29 and is still revertible; at
 * 30 minutes it is not.
 */
private fun canStillRevert(createdAt: String): Boolean {
    return try {
        val t = OffsetDateTime.parse(createdAt)
        // Now is taken in the entry's own offset; the duration is between two instants, so the
        // offset does not change the result.
        val minutes = Duration.between(t, OffsetDateTime.now(ZoneId.of(t.offset.id))).toMinutes()
        minutes < 30
    } catch (e: Exception) {
        // A timestamp that cannot be parsed counts as within the window.
        true
    }
}

/** Кол-во минут до истечения окна отката. 0 → окно истекло. */
internal fun minutesUntilRevertExpires(createdAt: String): Long {
    // Remaining minutes are 30 minus elapsed, floored at 0: 12 elapsed gives 18, 45 gives 0, and
    // an unparsable timestamp gives 30.
    return try {
        val t = OffsetDateTime.parse(createdAt)
        val elapsed = Duration.between(t, OffsetDateTime.now(ZoneId.of(t.offset.id))).toMinutes()
        max(30 - elapsed, 0L)
    } catch (e: Exception) {
        30L
    }
}

/**
 * Converts the entry time to the device's zone before formatting as day.month hours:minutes.
 */
private fun formatTime(iso: String): String {
    return try {
        val t = OffsetDateTime.parse(iso)
        DateTimeFormatter.ofPattern("dd.MM HH:mm").format(t.atZoneSameInstant(ZoneId.systemDefault()))
    } catch (e: Exception) {
        // On parse failure the raw string is cut to its first 16 characters.
        iso.take(16)
    }
}

// Заголовок категории как обычный item{}: при прокрутке он не прилипает к верху.
// Записи свёрнутой категории в список не добавляются (см. `if (!isCollapsed)` выше).
private fun LazyListScope.stickyHeaderCompat(
    content: @Composable () -> Unit,
) {
    // The shared contentType lets the list reuse header compositions among themselves; entry items
    // set none.
    item(contentType = "category_header") {
        content()
    }
}

private const val AdminLogTitle = "Лог действий"
private const val AdminRevertLabel = "Откатить"

// Заголовок категории: название, число записей, стрелка; нажатие сворачивает категорию.
@Composable
private fun CategoryHeader(category: String, count: Int, collapsed: Boolean, onToggle: () -> Unit) {
    // The whole header surface is the tap target and calls onToggle, which flips this category in
    // the collapsed map.
    Surface(onClick = onToggle, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is the number of entries loaded in this category so far, taken from the
            // list rather than from the view model's counts.
            Text("${AdminLogTemplates.categoryRu(category)} ($count)", modifier = Modifier.weight(1f))
            // The arrow points down while the category is collapsed and up while it is open.
            Icon(
                if (collapsed) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
                contentDescription = null,
            )
        }
    }
}
