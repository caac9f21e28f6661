/*
 * Builds a plain-text blog post editor on Jetpack Compose and Material 3, backed by
 * BlogPostPlainTextViewModel. The screen collects the view model's state flows, renders them, and
 * sends every edit back through the matching update call, so the view model holds the draft and
 * the UI only mirrors it. The one UI-only step is scheduling: a date dialog stores the picked day,
 * then a time dialog combines day, hour and minute through composeIso and passes the result to
 * updateScheduledAt. Submitting calls schedule when a time is set and publish otherwise. When the
 * finished flag turns true, the screen pops itself off the back stack. SettingsPanel,
 * PrivacyDropdown, TriStateRow and PlainTextModeScreenBody are stateless apart from local open or
 * expanded flags.
 */
package ru.calneria.app.ui.blogs.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ContentMarkCatalogModel

/**
 * Режим plain-текста. Параметры публикации — в сворачиваемой панели настроек.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlainTextModeScreen(
    blogId: String,
    existingPostId: String?,
    navController: NavController
) {
    // The key includes the blog id and the post id, or "new" when there is no post id, so each
    // editing target gets its own view model instance within the same owner instead of reusing
    // another draft.
    val vm: BlogPostPlainTextViewModel = viewModel(
        key = "blog_post_plain_${blogId}_${existingPostId ?: "new"}",
        factory = object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds BlogPostPlainTextViewModel, so the
            // cast is only sound while this factory is requested for that type.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                BlogPostPlainTextViewModel(blogId, existingPostId) as T
        }
    )

    // collectAsStateWithLifecycle without an initial value needs StateFlow sources, so each value
    // starts from the flow's current state and stops updating while the lifecycle is below
    // STARTED.
    val loading by vm.loading.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val saving by vm.saving.collectAsStateWithLifecycle()
    val finished by vm.finished.collectAsStateWithLifecycle()

    // Each draft field is read back from the view model rather than held locally, so every text
    // field shows exactly what the matching update call stored.
    val title by vm.title.collectAsStateWithLifecycle()
    val body by vm.body.collectAsStateWithLifecycle()
    val preview by vm.preview.collectAsStateWithLifecycle()
    val privacy by vm.privacy.collectAsStateWithLifecycle()
    val scheduledAt by vm.scheduledAt.collectAsStateWithLifecycle()
    val tagsRaw by vm.tagsRaw.collectAsStateWithLifecycle()
    val commentsEnabled by vm.commentsEnabled.collectAsStateWithLifecycle()
    val tocEnabled by vm.tocEnabled.collectAsStateWithLifecycle()
    val selectedMarks by vm.selectedMarks.collectAsStateWithLifecycle()
    val marksCatalog by vm.marksCatalog.collectAsStateWithLifecycle()

    // The snackbar state and coroutine scope are remembered together because showSnackbar suspends
    // and must be launched from a click handler, which is not a coroutine.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Accordion общего блока (settings)
    var settingsExpanded by remember { mutableStateOf(false) }

    // DateTimePicker-state для schedule
    var pendingDateMillis by remember { mutableStateOf<Long?>(null) }
    // The two flags chain: confirming the date dialog closes it and opens the time dialog, so at
    // most one of them is true after any click.
    val scheduleDateDialog = remember { mutableStateOf(false) }
    val scheduleTimeDialog = remember { mutableStateOf(false) }

    // The effect restarts whenever finished changes and navigates only on the transition to true,
    // so a false value never pops the screen.
    LaunchedEffect(finished) {
        if (finished) navController.popBackStack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новая запись") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        content = { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // The loading bar sits above the fields instead of replacing them, so the form
                // stays visible while data loads.
                if (loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // A null or blank error shows nothing, so clearing the error to an empty string
                // hides the red text and its spacer.
                error?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                }
                OutlinedTextField(
                    value = title,
                    onValueChange = { vm.updateTitle(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Заголовок") },
                    singleLine = true
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = body,
                    onValueChange = { vm.updateBody(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Текст") },
                    minLines = 8
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = preview,
                    onValueChange = { vm.updatePreview(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Анонс") }
                )
                Spacer(Modifier.height(12.dp))
                // The expanded flag lives here, not inside SettingsPanel, so the panel keeps no
                // state of its own and reports toggles through onToggle.
                SettingsPanel(
                    expanded = settingsExpanded,
                    onToggle = { settingsExpanded = !settingsExpanded },
                    privacy = privacy,
                    onPrivacyChange = { vm.updatePrivacy(it) },
                    scheduledAt = scheduledAt,
                    onPickSchedule = { scheduleDateDialog.value = true },
                    onClearSchedule = { vm.updateScheduledAt(null) },
                    tagsRaw = tagsRaw,
                    onTagsChange = { vm.updateTagsRaw(it) },
                    commentsEnabled = commentsEnabled,
                    onCommentsChange = { vm.updateCommentsEnabled(it) },
                    tocEnabled = tocEnabled,
                    onTocChange = { vm.updateTocEnabled(it) },
                    marksCatalog = marksCatalog,
                    selectedMarks = selectedMarks,
                    onToggleMark = { vm.toggleMark(it) }
                )
                Spacer(Modifier.height(12.dp))
                // A blank title, including one made only of spaces, is refused with a snackbar
                // before any view model call. The button is disabled while saving or loading,
                // which blocks a second submit during a save in progress.
                Button(
                    onClick = {
                        if (title.isBlank()) {
                            scope.launch { snackbar.showSnackbar("Введите заголовок") }
                        } else {
                            // With a time picked the post is scheduled, otherwise published now.
                            val at = scheduledAt
                            // Only failures are reported here: ok=false shows the returned
                            // message, or "Ошибка" when it is null. Success shows nothing in this
                            // callback.
                            val onDone: (Boolean, String?) -> Unit = { ok, msg ->
                                if (!ok) scope.launch { snackbar.showSnackbar(msg ?: "Ошибка") }
                            }
                            // scheduledAt is a delegated property, so it is copied into the local
                            // at before the null check to let the compiler smart-cast it.
                            if (at != null) vm.schedule(at, onDone) else vm.publish(onDone)
                        }
                    },
                    enabled = !saving && !loading,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (saving) "Сохранение…" else "Опубликовать")
                }
            }
        }
    )

    // The dialogs are composed outside the Scaffold and appear only while their flags are true.
    if (scheduleDateDialog.value) {
        // This state is created inside the conditional, so it leaves composition when the dialog
        // closes, and each opening starts with no selected date.
        val state = rememberDatePickerState()
        // Confirming copies selectedDateMillis, which can be null if no day was tapped. The time
        // dialog opens either way, but a null date later makes its OK button change nothing.
        DatePickerDialog(
            onDismissRequest = { scheduleDateDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDateMillis = state.selectedDateMillis
                        scheduleDateDialog.value = false
                        scheduleTimeDialog.value = true
                    }
                ) { Text("Далее") }
            },
            dismissButton = {
                TextButton(onClick = { scheduleDateDialog.value = false }) { Text("Отмена") }
            }
        ) {
            DatePicker(state = state)
        }
    }
    // The time step runs only after the date dialog's confirm button, because nothing else sets
    // this flag.
    if (scheduleTimeDialog.value) {
        // The calendar uses the device's default time zone and is remembered only while the dialog
        // is shown, so each opening preselects the current local hour and minute in 24-hour
        // format.
        val calendar = remember { Calendar.getInstance() }
        val tState = rememberTimePickerState(
            initialHour = calendar.get(Calendar.HOUR_OF_DAY),
            initialMinute = calendar.get(Calendar.MINUTE),
            is24Hour = true
        )
        AlertDialog(
            onDismissRequest = { scheduleTimeDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val dateMs = pendingDateMillis
                        if (dateMs != null) {
                            // The stored date is combined with the picker's hour and minute only
                            // when a day was chosen, and the result replaces any earlier schedule
                            // in the view model.
                            val iso = composeIso(dateMs, tState.hour, tState.minute)
                            vm.updateScheduledAt(iso)
                        }
                        scheduleTimeDialog.value = false
                    }
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { scheduleTimeDialog.value = false }) { Text("Отмена") }
            },
            title = { Text("Время публикации") },
            text = { TimePicker(state = tState) }
        )
    }
}

/**
 * Shows a header row with a toggle icon at all times. The settings fields appear only while
 * expanded is true, and every change goes straight to a callback.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun SettingsPanel(
    expanded: Boolean,
    onToggle: () -> Unit,
    privacy: String,
    onPrivacyChange: (String) -> Unit,
    scheduledAt: String?,
    onPickSchedule: () -> Unit,
    onClearSchedule: () -> Unit,
    tagsRaw: String,
    onTagsChange: (String) -> Unit,
    commentsEnabled: String,
    onCommentsChange: (String) -> Unit,
    tocEnabled: String,
    onTocChange: (String) -> Unit,
    marksCatalog: List<ContentMarkCatalogModel>,
    selectedMarks: Set<String>,
    onToggleMark: (String) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Tune, contentDescription = null)
                Spacer(Modifier.height(0.dp))
                Text(" Настройки публикации", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                IconButton(onClick = onToggle) {
                    Icon(
                        if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = null
                    )
                }
            }
            // When collapsed, none of the setting controls are composed, so only the header row
            // takes space.
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                PrivacyDropdown(value = privacy, onChange = onPrivacyChange)
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) {
                        Text("Время публикации", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            scheduledAt?.let { humanIso(it) } ?: "Не задано",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The reset button appears only when a time is set. It passes null to the view
                    // model, which makes the submit button publish immediately again.
                    if (scheduledAt != null) {
                        TextButton(onClick = onClearSchedule) { Text("Сбросить") }
                    }
                    OutlinedButton(onClick = onPickSchedule) { Text("Выбрать") }
                }
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = tagsRaw,
                    onValueChange = onTagsChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Tags") },
                    singleLine = true
                )
                Spacer(Modifier.height(12.dp))
                TriStateRow(label = "", value = commentsEnabled, onChange = onCommentsChange)
                Spacer(Modifier.height(8.dp))
                TriStateRow(label = "", value = tocEnabled, onChange = onTocChange)
                Spacer(Modifier.height(12.dp))
                Text("Метки контента", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(6.dp))
                // An empty catalog shows a placeholder instead of chips, so no marks can be
                // toggled until the view model supplies the catalog.
                if (marksCatalog.isEmpty()) {
                    Text("Каталог меток пока недоступен", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Chips are keyed by mark code. A chip is selected when its code is in
                        // selectedMarks, and clicking hands the code to onToggleMark, which
                        // decides whether to add or remove it.
                        marksCatalog.forEach { mark ->
                            val selected = selectedMarks.contains(mark.code)
                            FilterChip(
                                selected = selected,
                                onClick = { onToggleMark(mark.code) },
                                label = { Text(mark.code) },
                                leadingIcon = if (selected) { { Text("✓") } } else null
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the current privacy choice as a clickable surface and opens a menu listing every option.
 * Choosing one reports its code, not its display text.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun PrivacyDropdown(value: String, onChange: (String) -> Unit) {
    // Each pair maps a code sent to the view model to its display text. The list is remembered
    // once, because it never changes between recompositions.
    val options = remember {
        listOf(
            "public" to "",
            "friends" to "Только друзья",
            "subscribers_only" to "Только подписчики",
            "paid_only" to "Только платные подписчики",
            "private_link" to "Только по ссылке"
        )
    }
    var open by remember { mutableStateOf(false) }
    // Unknown codes fall back to showing the raw value. For example, value "friends" shows "Только
    // друзья", while a value not in the list, such as "custom", shows "custom".
    val label = options.firstOrNull { it.first == value }?.second ?: value
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("Кто увидит", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        Surface(
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface,
            onClick = { open = true }
        ) {
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(label, modifier = Modifier.weight(1f))
                Icon(Icons.Default.ArrowDropDown, contentDescription = "")
            }
        }
        // The menu opens from the surface's click and closes either after a choice or on dismiss,
        // so open is never left true after a selection.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (code, displayName) ->
                DropdownMenuItem(
                    text = { Text(displayName) },
                    onClick = { onChange(code); open = false }
                )
            }
        }
    }
}

/**
 * Renders three chips for one setting that can follow the blog default or take one of two explicit
 * values. The selected chip is the one whose code equals value exactly, so a value matching none
 * of the three codes leaves every chip unselected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TriStateRow(label: String, value: String, onChange: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Clicking a chip sends its code, and clicking the selected chip again resends the
            // same code instead of clearing it.
            listOf(
                "default" to "По блогу",
                "" to "",
                "off" to ""
            ).forEach { (v, displayLabel) ->
                FilterChip(
                    selected = value == v,
                    onClick = { onChange(v) },
                    label = { Text(displayLabel) }
                )
            }
        }
    }
}

/**
 * Combines a picked day with an hour and minute, then passes year, month, day, hour and minute, in
 * that order, to String.format.
 */
private fun composeIso(dateMillis: Long, hour: Int, minute: Int): String {
    // Material 3 date pickers return the day as millis at UTC midnight, so reading them in UTC
    // keeps the chosen day. For example, 00:00 UTC read in a UTC−5 zone would fall on 19:00 of the
    // previous day.
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    cal.timeInMillis = dateMillis
    // Hour and minute are set as UTC fields without conversion from the device zone. Seconds and
    // milliseconds are zeroed so the value lands on a whole minute.
    cal.set(Calendar.HOUR_OF_DAY, hour)
    cal.set(Calendar.MINUTE, minute)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    // Calendar.MONTH is zero-based, which is why one is added below. For example, March is 2 and
    // is written as 3.
    return String.format(
        "",
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH) + 1,
        cal.get(Calendar.DAY_OF_MONTH),
        cal.get(Calendar.HOUR_OF_DAY),
        cal.get(Calendar.MINUTE)
    )
}

/**
 * Turns a stored schedule string into a day.month.year display followed by an hours:minutes time.
 * It returns the input unchanged when the date part is missing or does not split into exactly
 * three pieces.
 */
private fun humanIso(iso: String): String {
    val parts = iso.split(*charArrayOf())
    val date = parts.getOrNull(0) ?: return iso
    // The time keeps only the text before the first colon and the text between the first and
    // second colons, so "12:30:00" becomes "12:30". With no second part, the time is empty and the
    // result ends with a trailing space.
    val time = parts.getOrNull(1)?.substringBefore(':')
        ?.let { it + ":" + parts[1].substringAfter(':').substringBefore(':') } ?: ""
    val dateParts = date.split(*charArrayOf())
    if (dateParts.size != 3) return iso
    // The three date pieces are reversed from year, month, day into day.month.year order.
    return "${dateParts[2]}.${dateParts[1]}.${dateParts[0]} $time"
}

/** Тело редактора одним блоком: заголовок, текст, теги, видимость, комментарии и метки. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PlainTextModeScreenBody(
    isSaving: Boolean,
    onBack: () -> Unit,
    title: String,
    onTitleChange: (String) -> Unit,
    body: String,
    onSave: () -> Unit,
    onPreview: () -> Unit,
    tags: String,
    onTagsChange: (String) -> Unit,
    privacy: String,
    onPrivacyChange: (String) -> Unit,
    commentsEnabled: String,
    onCommentsEnabledChange: (String) -> Unit,
    marks: List<String>,
    selectedMarks: Set<String>,
    onToggleMark: (String) -> Unit,
    selectedIndex: Int,
    itemCount: Int,
) {
    // Lays out a stateless editor variant. Every value and action comes from the caller, and it
    // reuses PrivacyDropdown and TriStateRow from this file.
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon content comes from PlainTextModeScreenSingletons.lambda_2 rather than an
            // inline lambda.
            IconButton(onClick = onBack, content = PlainTextModeScreenSingletons.lambda_2)
            // selectedIndex is zero-based and shown one-based, so index 0 with itemCount 5
            // displays "1/5".
            Text("${selectedIndex + 1}/$itemCount", modifier = Modifier.weight(1f))
            TextButton(onClick = onPreview) { Text("Анонс") }
            Button(onClick = onSave, enabled = !isSaving) { Text(if (isSaving) "Сохранение…" else "Сохранить") }
        }
        OutlinedTextField(value = title, onValueChange = onTitleChange, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Spacer(Modifier.height(8.dp))
        // The body is shown as read-only text, so this layout cannot change the body. Only the
        // title and tags are editable here.
        Text(body, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = tags, onValueChange = onTagsChange, modifier = Modifier.fillMaxWidth(), label = { Text("Tags") }, singleLine = true)
        PrivacyDropdown(value = privacy, onChange = onPrivacyChange)
        TriStateRow(label = "", value = commentsEnabled, onChange = onCommentsEnabledChange)
        // Marks are plain codes here rather than catalog models, and selection is checked by
        // membership in selectedMarks.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            marks.forEach { code ->
                FilterChip(selected = code in selectedMarks, onClick = { onToggleMark(code) }, label = { Text(code) })
            }
        }
    }
}
