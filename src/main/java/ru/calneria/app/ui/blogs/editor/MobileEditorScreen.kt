/*
 * Builds the Compose screen for writing a new blog post or editing an existing one. The screen
 * hosts an HTML editor loaded from app assets into a WebView, a collapsible card of publication
 * settings and three action buttons. The settings live in a MobileEditorViewModel scoped to this
 * blog and post; the screen collects its flows and sends every edit back through its update
 * methods. Each action first reads the editor content as a JSON string via evaluateJavascript,
 * then hands it to the view model to save, schedule or publish, and reports the callback result in
 * a snackbar. The screen pops itself off the back stack once the view model's finished flow turns
 * true.
 */
package ru.calneria.app.ui.blogs.editor

import android.content.Context
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import java.util.TimeZone
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.ContentMarkCatalogModel

/**
 * Entry composable for the editor; existingPostId null means a new post, which also selects the
 * title shown in the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MobileEditorScreen(
    blogId: String,
    existingPostId: String?,
    navController: NavController
) {
    val context = LocalContext.current
    // The key combines the blog id with the post id, or "new", so each post gets its own view
    // model instance in the current store owner and reopening the same post reuses it. A custom
    // factory is needed because the view model takes constructor arguments.
    val vm: MobileEditorViewModel = viewModel(
        key = "blog_post_editor_${blogId}_${existingPostId ?: "new"}",
        factory = object : androidx.lifecycle.ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and always builds a
            // MobileEditorViewModel, which matches the type requested at this call.
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T =
                MobileEditorViewModel(blogId, existingPostId) as T
        }
    )
    // Each flow is collected only while the lifecycle is at least STARTED, so these values pause
    // in the background and resume with the latest emission.
    val loading by vm.loading.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val saving by vm.saving.collectAsStateWithLifecycle()
    val finished by vm.finished.collectAsStateWithLifecycle()
    val postId by vm.postId.collectAsStateWithLifecycle()
    val privacy by vm.privacy.collectAsStateWithLifecycle()
    val scheduledAt by vm.scheduledAt.collectAsStateWithLifecycle()
    val tagsRaw by vm.tagsRaw.collectAsStateWithLifecycle()
    val commentsEnabled by vm.commentsEnabled.collectAsStateWithLifecycle()
    val tocEnabled by vm.tocEnabled.collectAsStateWithLifecycle()
    val selectedMarks by vm.selectedMarks.collectAsStateWithLifecycle()
    val marksCatalog by vm.marksCatalog.collectAsStateWithLifecycle()
    // Screen-local UI state. scheduleOpen expands the settings card, schedulePicker and
    // scheduleTimePicker show the two dialogs, and pendingDate carries the chosen day in
    // milliseconds from the date dialog to the time dialog.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val scheduleOpen = remember { mutableStateOf(false) }
    val schedulePicker = remember { mutableStateOf(false) }
    val scheduleTimePicker = remember { mutableStateOf(false) }
    val pendingDate = remember { mutableStateOf<Long?>(null) }
    // Holds the WebView made by AndroidView's factory so the buttons can query it and disposal can
    // destroy it; it stays null until the factory runs.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // Keyed on finished, so the effect restarts on each change and navigates back only when the
    // value becomes true.
    LaunchedEffect(finished) {
        if (finished) navController.popBackStack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (existingPostId == null) "Новая запись" else "Редактирование") },
                navigationIcon = { MobileEditorNavigationIcon(navController)() }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Three exclusive states: a spinner while loading, the error text if one is set, and
            // otherwise the editor. The WebView is only composed in the last case.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (error != null) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // error is a delegated property, so Kotlin cannot smart-cast it after the null
                    // check; the elvis only satisfies the String parameter type.
                    Text(error ?: "", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // postId is passed as a lambda that reads the flow's value when the bridge
                    // asks, not when the WebView is created. Inside a vertically scrolling column
                    // the height is unbounded, so heightIn sets a 480dp floor.
                    AndroidView(
                        factory = { ctx -> createEditorWebView(ctx, { vm.postId.value }, blogId).also { webViewRef.value = it } },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 480.dp)
                    )

                    Spacer(Modifier.height(12.dp))

                    // The panel holds no state of its own. Every value comes from the view model
                    // or local flags, and every change goes back the same way; picking a schedule
                    // only opens the date dialog.
                    SettingsPanel(
                        expanded = scheduleOpen.value,
                        privacy = privacy,
                        onPrivacyChange = { vm.updatePrivacy(it) },
                        onToggle = { scheduleOpen.value = !scheduleOpen.value },
                        tagsRaw = tagsRaw,
                        onTagsChange = { vm.updateTagsRaw(it) },
                        commentsEnabled = commentsEnabled,
                        onCommentsChange = { vm.updateCommentsEnabled(it) },
                        tocEnabled = tocEnabled,
                        onTocChange = { vm.updateTocEnabled(it) },
                        scheduledAt = scheduledAt,
                        onPickSchedule = { schedulePicker.value = true },
                        onClearSchedule = { vm.updateScheduledAt(null) },
                        marksCatalog = marksCatalog,
                        selectedMarks = selectedMarks,
                        onToggleMark = { vm.toggleMark(it) },
                    )

                    Spacer(Modifier.height(12.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Draft flow: read the editor JSON, save it, then show the result from a
                        // coroutine in the screen's scope. All three buttons are disabled while
                        // saving is true.
                        OutlinedButton(
                            onClick = {
                                fetchEditorState(webViewRef.value) { json ->
                                    vm.saveDraftNow(json) { ok ->
                                        scope.launch {
                                            showSaveResultSnackbar(snackbar, ok)
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !saving,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                        ) { Text("Черновик") }
                        // scheduledAt is copied into the local at, so the non-null result of
                        // isNullOrBlank carries into the else branch; a delegated property would
                        // not smart-cast.
                        OutlinedButton(
                            onClick = {
                                val at = scheduledAt
                                if (at.isNullOrBlank()) {
                                    // With no time chosen, the button only prompts. It expands the
                                    // settings card and opens the date dialog instead of sending
                                    // anything.
                                    scope.launch {
                                        showPickDateTimeSnackbar(snackbar)
                                    }
                                    scheduleOpen.value = true
                                    schedulePicker.value = true
                                } else {
                                    // With a time set, the editor JSON and that time string go to
                                    // vm.schedule, and both the outcome and the message are
                                    // reported.
                                    fetchEditorState(webViewRef.value) { json ->
                                        vm.schedule(json, at) { ok, msg ->
                                            scope.launch {
                                                showScheduleResultSnackbar(snackbar, ok, msg)
                                            }
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !saving,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                        ) { Text("Запланировать") }
                        // Publish shows a snackbar only on failure; a success produces nothing
                        // here.
                        Button(
                            onClick = {
                                fetchEditorState(webViewRef.value) { json ->
                                    vm.publish(json) { ok, msg ->
                                        if (!ok) scope.launch {
                                            showErrorSnackbar(snackbar, msg)
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !saving,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary
                            ),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                        ) { Text("Опубликовать") }
                    }

                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // The date dialog is composed only while its flag is true. rememberDatePickerState sits inside
    // this branch, so the selection is dropped on close and starts empty on the next open.
    if (schedulePicker.value) {
        val state = rememberDatePickerState()
        // Dismissing the dialog or pressing cancel only clears the flag. The confirm button
        // receives pendingDate and both dialog flags.
        DatePickerDialog(
            onDismissRequest = { schedulePicker.value = false },
            confirmButton = {
                MobileEditorDateButton(state, pendingDate, schedulePicker, scheduleTimePicker)()
            },
            dismissButton = {
                TextButton(onClick = { schedulePicker.value = false }) { Text("Отмена") }
            }
        ) { DatePicker(state = state) }
    }

    // The remembered Calendar is created when this branch enters composition, so the picker starts
    // at the current hour and minute in the device's default zone and shows a 24-hour clock.
    if (scheduleTimePicker.value) {
        val calendar = remember { java.util.Calendar.getInstance() }
        val timeState = rememberTimePickerState(
            initialHour = calendar.get(java.util.Calendar.HOUR_OF_DAY),
            initialMinute = calendar.get(java.util.Calendar.MINUTE),
            is24Hour = true
        )
        AlertDialog(
            onDismissRequest = { scheduleTimePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val ms = pendingDate.value
                    if (ms != null) {
                        // The stored day in milliseconds is combined with the picked hour and
                        // minute, and the resulting string becomes the view model's scheduled
                        // time.
                        val iso = composeIso(ms, timeState.hour, timeState.minute)
                        vm.updateScheduledAt(iso)
                    }
                    scheduleTimePicker.value = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { scheduleTimePicker.value = false }) { Text("Отмена") }
            },
            title = { Text("Время публикации") },
            text = { TimePicker(state = timeState) }
        )
    }

    // Keyed on Unit, so this runs once; when the screen leaves composition, it destroys the
    // WebView and clears the reference so nothing else reaches the destroyed view.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef.value?.destroy()
            webViewRef.value = null
        }
    }
}

/* ---------- Settings panel ---------- */

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun SettingsPanel(
    expanded: Boolean,
    privacy: String,
    onPrivacyChange: (String) -> Unit,
    onToggle: () -> Unit,
    tagsRaw: String,
    onTagsChange: (String) -> Unit,
    commentsEnabled: String,
    onCommentsChange: (String) -> Unit,
    tocEnabled: String,
    onTocChange: (String) -> Unit,
    scheduledAt: String?,
    onPickSchedule: () -> Unit,
    onClearSchedule: () -> Unit,
    marksCatalog: List<ContentMarkCatalogModel>,
    selectedMarks: Set<String>,
    onToggleMark: (String) -> Unit,
) {
    // A card whose header row toggles expanded through onToggle. Everything below the header is
    // composed only while expanded is true.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(Icons.Default.Tune, contentDescription = null)
                Text(
                    " Настройки публикации",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                IconButton(onClick = onToggle) {
                    Icon(
                        if (expanded) Icons.Default.ArrowDropDown else Icons.Default.ArrowDropDown,
                        contentDescription = null
                    )
                }
            }
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                PrivacyDropdown(privacy, onPrivacyChange)
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Время публикации", style = MaterialTheme.typography.bodyMedium)
                        // A null schedule shows the not-set text; otherwise the value is
                        // reformatted by humanIso for display.
                        Text(
                            scheduledAt?.let { humanIso(it) } ?: "Не задано",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    // The reset button appears only when a schedule exists and clears it through
                    // onClearSchedule.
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
                    singleLine = true,
                    label = { Text("Tags") },
                )
                Spacer(Modifier.height(12.dp))
                TriStateRow("", commentsEnabled, onCommentsChange)
                Spacer(Modifier.height(8.dp))
                TriStateRow("", tocEnabled, onTocChange)

                Spacer(Modifier.height(12.dp))
                Text("Метки контента", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(6.dp))
                // An empty catalog shows a placeholder instead of chips.
                if (marksCatalog.isEmpty()) {
                    Text(
                        "Каталог меток пока недоступен",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                } else {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // There is one chip per catalog mark. A chip counts as selected when its
                        // code is in selectedMarks and then gets a check-mark leading icon; a
                        // click passes the code to onToggleMark, which decides whether it is added
                        // or removed.
                        marksCatalog.forEach { m ->
                            FilterChip(
                                selected = m.code in selectedMarks,
                                onClick = { onToggleMark(m.code) },
                                label = { SettingsPanelMarkTitle(m)() },
                                leadingIcon = if (m.code in selectedMarks) {
                                    { Text("✓") }
                                } else null
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Dropdown that maps each stored privacy key to its display label. The list is remembered, so it
 * is built once per composition of this dropdown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PrivacyDropdown(value: String, onChange: (String) -> Unit) {
    val options = remember {
        listOf(
            "public" to "",
            "friends" to "Только друзья",
            "subscribers_only" to "Только подписчики",
            "paid_only" to "Только платные подписчики",
            "private_link" to "Только по ссылке"
        )
    }
    val open = remember { mutableStateOf(false) }
    // Looks up the label for the current key; a key not in the list is shown as its raw value.
    val current = options.firstOrNull { it.first == value }?.second ?: value
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("Кто увидит", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        Surface(
            onClick = { open.value = true },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(current, modifier = Modifier.weight(1f))
                Icon(
                    Icons.Default.ArrowDropDown,
                    contentDescription = "",
                )
            }
        }
        // Each menu item reports its stored key, never the label, and then closes the menu.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            options.forEach { (v, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        onChange(v)
                        open.value = false
                    }
                )
            }
        }
    }
}

/**
 * Row of three fixed chip options. Only the chip whose value equals value is selected, so a value
 * outside the three selects none, and a click reports that chip's value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TriStateRow(label: String, value: String, onChange: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf("default" to "По блогу", "" to "", "off" to "").forEach { (v, l) ->
                FilterChip(
                    selected = value == v,
                    onClick = { onChange(v) },
                    label = { Text(l) }
                )
            }
        }
    }
}

/* ---------- WebView + bridge ---------- */

private fun composeIso(dateMs: Long, hour: Int, minute: Int): String {
    // The Calendar is in UTC and starts from the picked day's milliseconds, which Material3's
    // DatePicker gives as UTC midnight, so the day does not shift with the device zone. Hour and
    // minute are then replaced, and seconds and milliseconds zeroed.
    val cal = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    cal.timeInMillis = dateMs
    cal.set(java.util.Calendar.HOUR_OF_DAY, hour)
    cal.set(java.util.Calendar.MINUTE, minute)
    cal.set(java.util.Calendar.SECOND, 0)
    cal.set(java.util.Calendar.MILLISECOND, 0)
    val y = cal.get(java.util.Calendar.YEAR)
    // Calendar.MONTH is zero-based, so January comes back as 0 and the +1 makes it 1.
    val mo = cal.get(java.util.Calendar.MONTH) + 1
    val d = cal.get(java.util.Calendar.DAY_OF_MONTH)
    // The format arguments are year, month, day, hour and minute, in that order.
    return String.format("", y, mo, d, cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE))
}

/** Shows an ISO date-time as day.month.year hour:minute; returns the input when it can't be split. */
private fun humanIso(iso: String): String {
    val parts = iso.split(*charArrayOf())
    // If the split yields nothing, the input is returned unchanged.
    val day = parts.getOrNull(0) ?: return iso
    // The time keeps only hour and minute, so "14:05:00" becomes "14" + ":" + "05" = "14:05". With
    // no second part, time is empty and the result ends in a space.
    val time = parts.getOrNull(1)?.let { it.substringBefore(':') + ":" + it.substringAfter(':').substringBefore(':') } ?: ""
    val dayParts = day.split(*charArrayOf())
    // The day must split into exactly three pieces, or the input is returned as it came.
    if (dayParts.size != 3) return iso
    // Reverses the day pieces, so Y, M, D are shown as D.M.Y followed by the time.
    return "${dayParts[2]}.${dayParts[1]}.${dayParts[0]} $time"
}

/**
 * Creates the editor WebView, configures it, attaches logging and alert handling, registers the
 * JavaScript bridge and starts loading the bundled page.
 */
private fun createEditorWebView(
    ctx: Context,
    postIdProvider: () -> String?,
    blogId: String,
): WebView {
    val wv = android.webkit.WebView(ctx)
    wv.layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    // JavaScript and DOM storage are enabled for the editor page, file and content URLs are
    // allowed, and textZoom is fixed at 100 so the system font scale does not resize page text.
    // Built-in zoom controls and script-opened windows are off.
    wv.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = true
        allowContentAccess = true
        textZoom = 100
        builtInZoomControls = false
        displayZoomControls = false
        javaScriptCanOpenWindowsAutomatically = false
    }
    // Routes page console output to logcat with level, source and line, and turns JavaScript
    // alerts into toasts.
    wv.webChromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // Returning true marks the message as handled, even when it is null.
            consoleMessage ?: return true
            val level = consoleMessage.messageLevel()
            val src = consoleMessage.sourceId()
            val line = consoleMessage.lineNumber()
            val msg = consoleMessage.message()
            val tag = "MobileEditorWebView"
            android.util.Log.d(tag, "$level $src:$line $msg")
            return true
        }
        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            // Shows the alert text as a short toast instead of a dialog. Any exception from the
            // toast is swallowed so it does not escape the WebView callback.
            try { Toast.makeText(ctx, message ?: "", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
            // Confirming the result lets the page's alert() call return, and returning true tells
            // the WebView the client handled the alert.
            result?.confirm()
            return true
        }
    }
    // Registers the bridge as window.AndroidBridge before loadUrl; interfaces take effect on the
    // next page load, so this order makes it visible to the editor page. The bridge gets this
    // WebView, the post-id lambda, the blog id and the context.
    wv.addJavascriptInterface(
        AndroidBridge(
            webViewProvider = { wv },
            postIdProvider = postIdProvider,
            blogId = blogId,
            ctx = ctx
        ),
        "AndroidBridge"
    )
    // Loads the editor page from the app's assets under blog-editor.
    wv.loadUrl("file:///android_asset/blog-editor/index.html")
    return wv
}

/** Executes `window.editor.getState()` through evaluateJavascript and unwraps the JS string. */
private fun fetchEditorState(webView: WebView?, onResult: (String) -> Unit) {
    // With no WebView, either before AndroidView's factory runs or after disposal, the callback
    // gets "{}" synchronously.
    if (webView == null) {
        onResult("{}")
        return
    }
    // Wrapped in an IIFE so a missing or failing editor yields "{}" instead of an error.
    val script = "(function(){try{return JSON.stringify(window.editor.getState());}catch(e){return '{}';}})();"
    // post queues the call onto the view's UI thread, where evaluateJavascript must run. The
    // result arrives asynchronously in its callback, so onResult always runs later in this branch.
    webView.post {
        webView.evaluateJavascript(script) { raw ->
            onResult(unwrapEvalString(raw))
        }
    }
}

private fun unwrapEvalString(raw: String?): String {
    // Both a missing result and the JavaScript null literal become "{}".
    if (raw == null || raw == "null") return "{}"
    // evaluateJavascript returns a JSON-encoded string (quoted with backslash escapes).
    // Unwrap to plain JSON.
    return try {
        // A quoted result is a JSON string literal, and parsing it yields the unescaped text:
        // "\"{\\\"a\\\":1}\"" becomes {"a":1}. Unquoted results pass through unchanged.
        if (raw.length >= 2 && raw.first() == '"' && raw.last() == '"') {
            val inner = Json.parseToJsonElement(raw)
                .jsonPrimitive.content
            inner
        } else raw
    } catch (_: Exception) {
        // fallback: strip leading/trailing quotes and unescape common sequences
        raw.substring(1, raw.length - 1)
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
    }
}

/** Convenience extension for JsonObject field access. */
fun kotlinx.serialization.json.JsonObject.getString(key: String): String? =
    (this[key])?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }

/**
 * Works like getString. A missing key returns null, a non-primitive element fails inside
 * runCatching and returns null, and content that is not an integer gives null through intOrNull.
 */
fun kotlinx.serialization.json.JsonObject.getInt(key: String): Int? =
    (this[key])?.let { runCatching { it.jsonPrimitive.intOrNull }.getOrNull() }
