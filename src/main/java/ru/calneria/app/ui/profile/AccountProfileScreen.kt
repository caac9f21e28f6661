/*
 * Shows and edits the signed-in user's profile, which is held in a view model: every field reads
 * from the collected state, and every edit goes back through the model's update calls. Typing in a
 * text field schedules a debounced save. Each keystroke cancels the pending coroutine and starts a
 * new one that saves 800 ms later. Losing focus, picking a birth date, or leaving composition
 * saves at once through flushAutoSave, and the gender menu is handed flushAutoSave as its
 * callback. The birth date is kept as a year-month-day string that BirthDateRow formats for
 * display and edits through one of two dialogs, and the avatar comes from a drawable looked up by
 * id, with initials from the display name when none is found.
 */
package ru.calneria.app.ui.profile

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Renders the whole form. onBack goes only to the top bar, and onLogout is reachable only through
 * the button shown for an expired session, and the model defaults to the one viewModel() scopes to
 * the current owner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountProfileScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    model: ProfileViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // form shows the latest state once the screen is visible again.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val showAvatarPicker = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Holds the single pending debounced save. Only flushAutoSave resets it to null, so after a
    // delayed save has finished it still points at the completed job.
    val saveJob = remember { mutableStateOf<Job?>(null) }

    // Each call cancels the previous job and starts a new one, so typing three characters quickly
    // cancels two jobs and saveProfile runs once, 800 ms after the last keystroke.
    val triggerAutoSave = {
        saveJob.value?.cancel()
        saveJob.value = scope.launch {
            // A job cancelled during this delay stops here with a CancellationException and never
            // reaches saveProfile.
            kotlinx.coroutines.delay(800)
            model.saveProfile()
        }
    }
    // Cancels any waiting delay and calls saveProfile directly on the caller's thread, then clears
    // the reference so focus listeners skip flushing until another edit schedules a job.
    val flushAutoSave = {
        saveJob.value?.cancel()
        saveJob.value = null
        model.saveProfile()
    }
    // Saves at once when the screen leaves composition while a debounced save is still waiting.
    DisposableEffect(model) {
        // The job lives in a rememberCoroutineScope, so a delay still pending when the screen goes
        // away is replaced by an immediate save here.
        onDispose {
            // isActive is false for finished or cancelled jobs, so only a save that is still
            // waiting or running triggers the flush.
            if (saveJob.value?.isActive == true) flushAutoSave()
        }
    }

    // Picking an avatar closes the dialog before handing the id to selectAvatar, and none of the
    // screen's save helpers run for this change.
    if (showAvatarPicker.value) {
        AvatarPickerDialog(
            currentId = uiState.avatarId,
            gender = uiState.gender,
            onSelect = {
                showAvatarPicker.value = false
                model.selectAvatar(it)
            },
            onDismiss = { showAvatarPicker.value = false },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { ProfileBackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                ),
            )
        },
    ) { padding ->
        val genders = listOf(
            "" to "Не указан",
            "male" to "Мужской",
            "female" to "Женский",
        )
        // Expansion flag for the gender menu. The MutableState itself is passed to GenderMenuItems
        // so that code can read and write it, while the genders pairs map stored values to labels,
        // with an empty string for the unspecified choice.
        val genderExpanded = remember { mutableStateOf(false) }

        // The Scaffold padding comes first so content starts below the top bar. The inner 16/8 dp
        // padding is applied after verticalScroll, so those margins scroll with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            AvatarBlock(
                avatarId = uiState.avatarId,
                displayNameForInitials = uiState.displayName,
                onPick = { showAvatarPicker.value = true },
            )

            Spacer(Modifier.height(16.dp))

            // The spinner is added above the fields without hiding or disabling them, so editing
            // stays possible while loading.
            if (uiState.isLoading) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
                Spacer(Modifier.height(16.dp))
            }

            // The logout button is nested in the error block, so an expired session with a null
            // error shows no button.
            uiState.error?.let { err ->
                Text(
                    text = err,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                if (uiState.sessionExpired) {
                    Button(onClick = onLogout) { }
                }
                Spacer(Modifier.height(16.dp))
            }

            SectionHeader("Аккаунт")
            // Each change writes the field through updateField("displayName", …) and restarts the
            // debounce, and the same pattern repeats for every editable text field below.
            OutlinedTextField(
                value = uiState.displayName,
                onValueChange = { model.updateField("displayName", it); triggerAutoSave() },
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                    // The test is on the reference, not isActive, so leaving the field flushes
                    // whenever a save has been scheduled since the last flush, including one that
                    // has already run.
                    if (!it.isFocused && saveJob.value != null) flushAutoSave()
                },
                label = { },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // Email is disabled and read-only, and onValueChange drops any input, so this screen
            // never changes it.
            OutlinedTextField(
                value = uiState.email,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                readOnly = true,
                label = { },
                singleLine = true,
            )

            Spacer(Modifier.height(16.dp))
            SectionHeader("Профиль")
            OutlinedTextField(
                value = uiState.lastName,
                onValueChange = { model.updateField("lastName", it); triggerAutoSave() },
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                    if (!it.isFocused && saveJob.value != null) flushAutoSave()
                },
                label = { },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = uiState.firstName,
                onValueChange = { model.updateField("firstName", it); triggerAutoSave() },
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                    if (!it.isFocused && saveJob.value != null) flushAutoSave()
                },
                label = { },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = uiState.patronymic,
                onValueChange = { model.updateField("patronymic", it); triggerAutoSave() },
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                    if (!it.isFocused && saveJob.value != null) flushAutoSave()
                },
                label = { },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // Tapping the anchor toggles the menu. The items get flushAutoSave rather than
            // triggerAutoSave as their callback.
            ExposedDropdownMenuBox(
                expanded = genderExpanded.value,
                onExpandedChange = { genderExpanded.value = !genderExpanded.value },
                modifier = Modifier.fillMaxWidth(),
            ) {
                GenderMenuItems(
                    genders = genders,
                    currentGender = uiState.gender,
                    expanded = genderExpanded,
                    model = model,
                    onDismissCallback = flushAutoSave,
                )
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = uiState.phone,
                onValueChange = { model.updateField("phone", it); triggerAutoSave() },
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                    if (!it.isFocused && saveJob.value != null) flushAutoSave()
                },
                label = { },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = uiState.country,
                onValueChange = { model.updateField("country", it); triggerAutoSave() },
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                    if (!it.isFocused && saveJob.value != null) flushAutoSave()
                },
                label = { },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // The about field allows several lines but shows at most four, and it uses the same
            // debounce and focus flush as the single-line fields.
            OutlinedTextField(
                value = uiState.about,
                onValueChange = { model.updateField("about", it); triggerAutoSave() },
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                    if (!it.isFocused && saveJob.value != null) flushAutoSave()
                },
                label = { },
                singleLine = false,
                maxLines = 4,
            )
            Spacer(Modifier.height(8.dp))
            // Both the date and the hide-year flag are written to the model before flushAutoSave
            // runs, so the save is issued only after both updates.
            BirthDateRow(
                birthDate = uiState.birthDate,
                hideYear = uiState.birthDateHideYear,
                onChange = { date, hide ->
                    model.updateField("birthDate", date)
                    model.setBirthDateHideYear(hide)
                    flushAutoSave()
                },
            )

            Spacer(Modifier.height(24.dp))
            // isSaving takes precedence over saveSuccess, and when both are false no status text
            // is shown.
            if (uiState.isSaving) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        "Сохранение…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else if (uiState.saveSuccess) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        "Сохранено",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Expects birthDate as "yyyy-MM-dd", with blank meaning unset, and reports every change as a
 * (date, hideYear) pair so the caller always gets both values together.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BirthDateRow(
    birthDate: String,
    hideYear: Boolean,
    onChange: (String, Boolean) -> Unit,
) {
    val showPicker = remember { mutableStateOf(false) }
    // "1990-04-07" becomes "07.04.1990", or "07.04" when the year is hidden. A string that does
    // not split into three parts is shown as it stands.
    val displayDate = if (birthDate.isBlank()) "" else {
        val parts = birthDate.split("-")
        if (parts.size == 3) {
            if (hideYear) "${parts[2]}.${parts[1]}" else "${parts[2]}.${parts[1]}.${parts[0]}"
        } else birthDate
    }

    Box(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = displayDate,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { },
            placeholder = { },
            trailingIcon = {
                if (birthDate.isNotBlank()) {
                    // Clearing sends an empty date but keeps the current hide-year flag.
                    IconButton(onClick = { onChange("", hideYear) }) { }
                }
            },
            singleLine = true,
        )
        // This empty box is drawn after the read-only field and sized to it by matchParentSize, so
        // it sits on top and takes taps, opening the picker.
        Box(Modifier.matchParentSize().clickable { showPicker.value = true })
    }
    Spacer(Modifier.height(4.dp))

    // Tapping anywhere in the row flips the flag and resends the unchanged date.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(birthDate, !hideYear) }.padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox reports its new checked value, which is passed on with the current date.
        Checkbox(
            checked = hideYear,
            onCheckedChange = { onChange(birthDate, it) },
        )
        Spacer(Modifier.width(4.dp))
        Text("Скрыть год от других", style = MaterialTheme.typography.bodySmall)
    }

    if (showPicker.value) {
        // The flag chooses the dialog: a month-and-day picker when the year is hidden, and the
        // full calendar picker otherwise.
        if (hideYear) {
            val parts = birthDate.split("-")
            // A blank date splits to [""], so both lookups fail and the dialog opens at month 1,
            // day 1. Non-numeric parts fall back the same way.
            val m = parts.getOrNull(1)?.toIntOrNull() ?: 1
            val d = parts.getOrNull(2)?.toIntOrNull() ?: 1
            // With the year hidden, the date is stored with the placeholder year 2000
            MonthDayPickerDialog(m, d, { day, mon ->
                onChange(String.format("2000-%02d-%02d", mon, day), hideYear)
                // The callback's order is (day, month) while the format takes the month first, so
                // day 5 of month 3 becomes "2000-03-05". Year 2000 is a leap year, so 29 February
                // is a valid stored date.
                showPicker.value = false
            }, { showPicker.value = false })
        } else {
            // This state is created only while the dialog branch is composed, so each opening
            // starts from the current birthDate, or today when it cannot be parsed.
            val pickerState = rememberDatePickerState(
                initialSelectedDateMillis = parseBirthDateToMillis(birthDate) ?: System.currentTimeMillis(),
            )
            DatePickerDialog(
                onDismissRequest = { showPicker.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        pickerState.selectedDateMillis?.let { millis ->
                            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                            cal.timeInMillis = millis
                            val y = cal.get(Calendar.YEAR)
                            // Calendar.MONTH is zero-based, so April reads as 3 and becomes 4.
                            val m = cal.get(Calendar.MONTH) + 1
                            val d = cal.get(Calendar.DAY_OF_MONTH)
                            // For example, 7 April 1990 gives "1990-04-07", matching the format
                            // parseBirthDateToMillis reads back.
                            onChange(String.format("%04d-%02d-%02d", y, m, d), hideYear)
                        }
                        showPicker.value = false
                    }) { }
                },
                dismissButton = { TextButton(onClick = { showPicker.value = false }) { } },
            ) {
                DatePicker(state = pickerState)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MonthDayPickerDialog(
    initialMonth: Int,
    initialDay: Int,
    onPick: (day: Int, month: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val months = listOf(
        "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
        "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
    )
    // Initial values are clamped, so a fallback or malformed month of 0 or 13 opens as 1 or 12.
    val month = remember { mutableStateOf(initialMonth.coerceIn(1, 12)) }
    val day = remember { mutableStateOf(initialDay.coerceIn(1, 31)) }
    val monthExpanded = remember { mutableStateOf(false) }
    val dayExpanded = remember { mutableStateOf(false) }
    // Without a year, February always allows 29 days.
    val maxDay = when (month.value) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        else -> 29
    }
    // Writing state during composition clamps the day when the month changes: day 31 with April
    // selected becomes 30, and the write triggers another composition with the corrected value.
    if (day.value > maxDay) day.value = maxDay

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onPick(day.value, month.value) }) { }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { }
        },
        title = { },
        text = {
            Column {
                Text("Месяц", style = MaterialTheme.typography.labelMedium)
                ExposedDropdownMenuBox(
                    expanded = monthExpanded.value,
                    onExpandedChange = { monthExpanded.value = !monthExpanded.value },
                ) {
                    // The month and expansion states are passed as MutableState objects, not
                    // values, so the callee can read and write them directly.
                    with(MonthField(months, month, monthExpanded)) { Content() }
                }
                Spacer(Modifier.height(12.dp))
                Text("День", style = MaterialTheme.typography.labelMedium)
                ExposedDropdownMenuBox(
                    expanded = dayExpanded.value,
                    onExpandedChange = { dayExpanded.value = !dayExpanded.value },
                ) {
                    // The call returns a function that is applied to the dropdown box's scope, and
                    // it gets the same maxDay the clamp above uses.
                    MonthDayPickerDayMenu(day, dayExpanded, maxDay)(this)
                }
            }
        },
    )
}

/**
 * "1990-04-07" gives midnight UTC on 7 April 1990. A blank string or one without three parts
 * returns null, and a non-numeric part throws NumberFormatException, which is caught and also
 * gives null.
 */
private fun parseBirthDateToMillis(date: String): Long? {
    if (date.isBlank()) return null
    return try {
        val parts = date.split("-")
        if (parts.size != 3) return null
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // The month is converted to Calendar's zero-based form. Calendar is lenient by default, so
        // out-of-range parts roll over instead of throwing.
        cal.set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt(), 0, 0, 0)
        // set(y, m, d, h, min, s) leaves milliseconds from getInstance's current time, so they are
        // cleared to get exact midnight.
        cal.set(Calendar.MILLISECOND, 0)
        cal.timeInMillis
    } catch (_: Exception) {
        null
    }
}

/**
 * Draws a divider followed by a bold title in the primary color, and it is used to separate the
 * account and profile groups.
 */
@Composable
private fun SectionHeader(title: String) {
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun AvatarBlock(
    avatarId: String,
    displayNameForInitials: String,
    onPick: () -> Unit,
) {
    // The avatar id is resolved at runtime to a drawable named "avatar_<id>". getIdentifier
    // returns 0 when no such drawable exists, and an empty id skips the lookup and also gives 0.
    val context = LocalContext.current
    val resId = if (avatarId.isNotEmpty()) {
        context.resources.getIdentifier("avatar_$avatarId", "drawable", context.packageName)
    } else 0

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer)
                .clickable(onClick = onPick),
            contentAlignment = Alignment.Center,
        ) {
            // Any id without a matching drawable falls through to the initials.
            if (resId != 0) {
                Image(
                    painter = painterResource(resId),
                    contentDescription = "Аватар",
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // "ab cd ef" gives "AC". An empty name splits to [""], yields no letters and shows
                // "?". Consecutive spaces create empty pieces that count toward the two taken, so
                // "ab  cd" gives just "A".
                val initials = displayNameForInitials
                    .split(" ")
                    .take(2)
                    .mapNotNull { it.firstOrNull()?.uppercase() }
                    .joinToString("")
                    .ifEmpty { "?" }
                Text(
                    text = initials,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineLarge,
                )
            }
        }
        // The caption is a second tap target that calls the same onPick as the circle above.
        Text(
            text = "Выбрать аватар",
            modifier = Modifier.clickable(onClick = onPick).padding(top = 6.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
