/*
 * Shows the documents list: it reads the items, loading flag and current tab from DocsViewModel as
 * Compose state and passes the org id to the model whenever it changes. Tab clicks and the add
 * button only call into the model, which owns loading; the add button's callback receives the new
 * document's id and forwards it to onOpenDoc. The search text lives only in this screen and
 * filters the already loaded items by title without asking the model for anything. Each row shows
 * a title, size, timestamp and a permission badge.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The model defaults to the viewModel() instance for the current owner, so the same model survives
 * recomposition and configuration changes.
 */
@Composable
fun DocsListScreen(
    orgId: String?,
    onBack: () -> Unit,
    onOpenDoc: (String) -> Unit,
    onOpenTrash: () -> Unit,
    model: DocsViewModel = viewModel(),
) {
    val docs by model.items.collectAsState()
    val loading by model.isLoading.collectAsState()
    val tab by model.tab.collectAsState()
    var search by remember { mutableStateOf("") }

    // Keyed on orgId, so setOrg runs once on entry and again only when orgId changes, not on every
    // recomposition.
    LaunchedEffect(orgId) { model.setOrg(orgId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Документы") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    IconButton(onClick = onOpenTrash) {
                        Icon(Icons.Default.DeleteSweep, contentDescription = "Корзина")
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { model.createNew { onOpenDoc(it) } }) {
                Icon(Icons.Default.Add, contentDescription = "Новый")
            }
        },
    ) { pad ->
        Column(modifier = Modifier.fillMaxSize().padding(pad)) {
            // Вкладки рабочих пространств
            TabRow(selectedTabIndex = tab.ordinal) {
                // selectedTabIndex is tab.ordinal, so the order of these Tab calls has to follow
                // DocsTab's declaration order for the highlighted tab to match the selected one.
                Tab(
                    selected = tab == DocsTab.Mine,
                    onClick = { model.switchTab(DocsTab.Mine) },
                    text = { Text("Мои") },
                )
                Tab(
                    selected = tab == DocsTab.Shared,
                    onClick = { model.switchTab(DocsTab.Shared) },
                    text = { Text("Общие") },
                )
                // The organization tab is only added when an org id was passed in.
                if (orgId != null) {
                    Tab(
                        selected = tab == DocsTab.Org,
                        onClick = { model.switchTab(DocsTab.Org) },
                        text = { Text("Организация") },
                    )
                }
            }

            // Локальный поиск по загруженным документам
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                label = { Text("Поиск") },
                singleLine = true,
            )

            // The spinner shows only while loading with nothing to display; a reload that still
            // has earlier items keeps showing the old list instead.
            if (loading && docs.isEmpty()) {
                Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            } else {
                // The filter runs on every recomposition over whatever the model has loaded,
                // case-insensitively; for example, search "plan" keeps a title "Project Plan".
                val filtered = docs.filter {
                    it.title.contains(search, ignoreCase = true)
                }
                // The same empty message appears both when nothing is loaded and when the search
                // matches nothing.
                if (filtered.isEmpty()) {
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text("Документов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Items are keyed by id so rows keep their state when the list changes;
                        // Compose requires these keys to be unique within the list.
                        items(filtered, key = { it.id }) { item ->
                            DocItemRow(item) { onOpenDoc(item.id) }
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DocItemRow(item: DocItem, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width left over after the badge, keeping the
            // badge at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                // Blank titles get a placeholder for display only; search still matches against
                // the raw title.
                Text(
                    text = item.title.ifBlank { "Без названия" },
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(4.dp))
                // charCount and updatedAt are printed as they come from DocItem, with no
                // formatting here.
                Text(
                    text = "${item.charCount} симв · ${item.updatedAt}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            PermBadge(item.myPerm)
        }
    }
}

@Composable
fun PermBadge(perm: String) {
    // Any value other than the three listed, including an unexpected string, falls through to the
    // read-only label and neutral colors.
    val (label, container, onContainer) = when (perm) {
        "manage" -> Triple("Управление", MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer)
        "edit" -> Triple("Правка", MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)
        "comment" -> Triple("Коммент", MaterialTheme.colorScheme.tertiaryContainer, MaterialTheme.colorScheme.onTertiaryContainer)
        else -> Triple("Чтение", MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The container and content colors come from the chosen pair so the label stays readable on
    // its background.
    Surface(
        color = container,
        contentColor = onContainer,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
