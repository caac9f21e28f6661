/*
 * Renders a topic picker for either the user's interests or a blog's topics, backed by an
 * InterestsPickerViewModel that is cached per mode and blog. The screen collects the view model's
 * state flows and chooses between three views: a spinner, a full-screen error, or PickerBody.
 * PickerBody shows a grid of TopicChip items and a reorderable list of OrderedRow items. Every
 * toggle, move, remove and save is passed back to the view model. The LaunchedEffect finishes the
 * screen once the view model reports `saved`: onboarding calls onDone and the normal flow pops the
 * back stack.
 */
package ru.calneria.app.ui.interests

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.calneria.app.data.api.InterestTopicModel

/**
 * Экран выбора тем: интересы пользователя (USER) или темы блога (BLOG).
 * При onboarding — первичный выбор, «Готово» вызывает onDone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InterestsPickerScreen(
    mode: InterestsPickerViewModel.Mode,
    navController: NavController,
    blogId: String? = null,
    initialTopicIds: List<Int>? = null,
    onboarding: Boolean = false,
    onDone: (() -> Unit)? = null,
) {
    // The key keeps a USER picker and each blog's picker in separate ViewModel instances, e.g.
    // BLOG with blogId "b1" gives "interests_BLOG_b1" and USER with no blog gives
    // "interests_USER_self". Keyed remember rebuilds it only when mode or blogId changes.
    val vmKey = remember(mode, blogId) { "interests_${mode.name}_${blogId ?: "self"}" }
    // The factory runs only when no ViewModel exists under this key yet, so later changes to
    // initialTopicIds do not reach an already created instance.
    val vm: InterestsPickerViewModel = viewModel(
        key = vmKey,
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because the factory ignores modelClass and builds the same
            // class every time.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return InterestsPickerViewModel(mode, blogId, initialTopicIds) as T
            }
        },
    )
    // Each flow becomes a Compose State, so any change in the view model recomposes the readers
    // below.
    val loading = vm.loading.collectAsState()
    val saving = vm.saving.collectAsState()
    val topics = vm.topics.collectAsState()
    val selected = vm.selected.collectAsState()
    val error = vm.error.collectAsState()
    val saved = vm.saved.collectAsState()

    // An empty enabled handler swallows the system back press during onboarding. Saving is then
    // the only way out, since the top bar hides its arrow and onCancel does nothing in that mode.
    if (onboarding) {
        // Системную «Назад» отключаем.
        BackHandler(enabled = true) { }
    }

    // The effect restarts whenever `saved` changes but acts only on true. In onboarding with a
    // null onDone, nothing happens after saving.
    LaunchedEffect(saved.value) {
        if (saved.value) {
            if (onboarding) onDone?.invoke() else navController.popBackStack()
        }
    }

    // Onboarding takes precedence over mode, so a BLOG picker in onboarding still reads "Выберите
    // интересы".
    val title = when {
        onboarding -> "Выберите интересы"
        mode == InterestsPickerViewModel.Mode.BLOG -> "Темы блога"
        else -> "Интересы"
    }
    // The saving label wins over the others, so the button text changes while a save is in flight.
    val saveLabel = when {
        saving.value -> "Сохранение…"
        onboarding -> "Готово"
        else -> "Сохранить"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    if (!onboarding) {
                        IconButton(onClick = { navController.popBackStack() }) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                },
            )
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            // The spinner appears only while nothing has been loaded. If topics already exist, a
            // reload keeps the body visible.
            if (loading.value && topics.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (topics.value.isEmpty() && error.value != null) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    // The elvis operator only satisfies the nullable type, because this branch
                    // runs only when the error is non-null.
                    Text(
                        text = error.value ?: "",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            } else {
                PickerBody(
                    vm = vm,
                    topics = topics.value,
                    selected = selected.value,
                    error = error.value,
                    saving = saving.value,
                    saveLabel = saveLabel,
                    onboarding = onboarding,
                    onCancel = { if (!onboarding) navController.popBackStack() },
                )
            }
        }
    }
}

/**
 * Draws from the values passed in but reads vm.mode directly and sends all user actions to the
 * view model.
 */
@Composable
private fun PickerBody(
    vm: InterestsPickerViewModel,
    topics: List<InterestTopicModel>,
    selected: List<Int>,
    error: String?,
    saving: Boolean,
    saveLabel: String,
    onboarding: Boolean,
    onCancel: () -> Unit,
) {
    // The counter uses the same "/10 (мин.)" wording in both modes, e.g. three selected topics
    // give "Выбрано: 3/10 (мин.)".
    val totalText = "Выбрано: ${selected.size}/10 (мин.)"
    // As an expression over the enum without else, this `when` must cover every Mode, so USER and
    // BLOG are the only values. Onboarding changes the wording for USER only.
    val hint = when (vm.mode) {
        InterestsPickerViewModel.Mode.USER ->
            if (onboarding)
                "Выберите минимум 10 тем — лента и рекомендации будут под вас. Порядок выбора = приоритет."
            else
                "Минимум 10 тем. Порядок (внизу) задаёт приоритет в ленте."
        InterestsPickerViewModel.Mode.BLOG ->
            "До 10 тем блога. Темы видны в поиске и используются в продвижении (промо-режим)."
    }
    // Позиция каждой выбранной темы в порядке приоритета
    val selectedIndex = remember(selected) {
        // Maps each selected id to its zero-based priority, e.g. selected [7, 3] gives {7→0, 3→1}.
        // With a duplicate id, associate keeps the last index. The map is recomputed only when a
        // list that is not equal to the previous one arrives.
        selected.withIndex().associate { it.value to it.index }
    }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = hint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(6.dp))
        // The counter turns red only in USER mode with fewer than 10 topics, and shows the primary
        // colour in every other case.
        Text(
            text = totalText, fontWeight = FontWeight.Bold,
            color = if (selected.size < 10 && vm.mode == InterestsPickerViewModel.Mode.USER)
                MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
        )
        error?.let {
            Spacer(Modifier.height(4.dp))
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(8.dp))

        // The weight lets the grid take the leftover height, so the order card and buttons stay
        // below it instead of being pushed off screen.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f, fill = true)) {
            // Adaptive fits as many columns of at least 140dp as the width allows. For example,
            // 336dp of usable width with 6dp spacing gives (336+6)/146 ≈ 2.3, so 2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(140.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying by topic id keeps item identity across updates, and LazyVerticalGrid
                // requires these keys to be unique. An unselected topic gets a null orderIndex and
                // no badge.
                items(topics, key = { it.id }) { topic ->
                    TopicChip(
                        title = topic.titleRu,
                        orderIndex = selectedIndex[topic.id],
                        onClick = { vm.toggle(topic.id) },
                    )
                }
            }
        }

        // The order list appears only once at least one topic is selected.
        if (selected.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Порядок (можно менять стрелками)",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(4.dp))
            // The 200dp height cap combined with the inner verticalScroll makes a long selection
            // scroll inside the card rather than grow it.
            Card(
                modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each row looks up its title with a linear search. An id missing from the
                    // loaded topics, such as a stale initial id, falls back to "Тема #id". The
                    // first row's up arrow and the last row's down arrow are disabled.
                    selected.forEachIndexed { index, id ->
                        val topic = topics.firstOrNull { it.id == id }
                        OrderedRow(
                            position = index + 1,
                            title = topic?.titleRu ?: "Тема #$id",
                            canMoveUp = index > 0,
                            canMoveDown = index < selected.size - 1,
                            onUp = { vm.moveUp(id) },
                            onDown = { vm.moveDown(id) },
                            onRemove = { vm.remove(id) },
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is hidden in onboarding. Both buttons are disabled while saving so a second
            // save cannot start mid-request.
            if (!onboarding) {
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f),
                    enabled = !saving,
                ) { Text("Отмена") }
            }
            // The save outcome is not handled here: it comes back through vm.saved and the
            // LaunchedEffect in InterestsPickerScreen.
            Button(
                onClick = { vm.save() },
                enabled = !saving,
                modifier = Modifier.weight(1f),
            ) { Text(saveLabel) }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Derives the selected state only from orderIndex being non-null, and draws a circular badge with
 * the one-based priority over the chip's top-end corner.
 */
@Composable
internal fun TopicChip(title: String, orderIndex: Int?, onClick: () -> Unit) {
    val isSelected = orderIndex != null
    Box {
        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = {
                Text(title, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
            },
            modifier = Modifier.fillMaxWidth(),
            colors = FilterChipDefaults.filterChipColors(),
        )
        if (isSelected) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                // The `!!` cannot fail here because this branch runs only when isSelected is true.
                // orderIndex 0 shows "1".
                Text(
                    "${orderIndex!! + 1}",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Draws one line of the priority list: the one-based position, the title, then up, down and remove
 * buttons. The move buttons follow the canMove flags, while remove is always enabled.
 */
@Composable
private fun OrderedRow(
    position: Int, title: String, canMoveUp: Boolean, canMoveDown: Boolean,
    onUp: () -> Unit, onDown: () -> Unit, onRemove: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 28dp width keeps titles aligned across rows whatever the position number.
            Text(
                "$position.", modifier = Modifier.width(28.dp),
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge,
            )
            // The weighted title fills the free space and pushes the three 32dp buttons to the end
            // of the row.
            Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            IconButton(onClick = onUp, enabled = canMoveUp, modifier = Modifier.size(32.dp)) {
                ru.calneria.app.ui.components.icons.MoveUpIcon(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            IconButton(onClick = onDown, enabled = canMoveDown, modifier = Modifier.size(32.dp)) {
                ru.calneria.app.ui.components.icons.MoveDownIcon(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            IconButton(onClick = onRemove, modifier = Modifier.size(32.dp)) {
                ru.calneria.app.ui.components.icons.TrashIcon(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
