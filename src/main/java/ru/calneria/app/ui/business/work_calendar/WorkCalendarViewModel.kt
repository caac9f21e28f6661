package ru.calneria.app.ui.business.work_calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

class WorkCalendarViewModel : ViewModel() {

    private val _settings = MutableStateFlow(WorkCalendarSettings())
    val settings: StateFlow<WorkCalendarSettings> = _settings.asStateFlow()

    private val _holidays = MutableStateFlow<List<WorkHolidayItem>>(emptyList())
    val holidays: StateFlow<List<WorkHolidayItem>> = _holidays.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var orgId: String = ""

    private var loadJob: Job? = null

    fun setOrg(id: String) {
        orgId = id
        load()
    }

    fun clearError() { _error.value = null }

    fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val r = TransportManager.api.workCalendarGet(orgId)
                // Missing or mistyped fields fall back to defaults: 540 and 1080 minutes are 9:00
                // and 18:00, and 0x3E sets bits 1 through 5. Lunch bounds have no default and stay
                // null.
                _settings.value = WorkCalendarSettings(
                    enabled = r["enabled"]?.jsonPrimitive?.booleanOrNull ?: false,
                    timezone = r["timezone"]?.jsonPrimitive?.contentOrNull ?: "Europe/Moscow",
                    workdaysMask = r["workdays_mask"]?.jsonPrimitive?.intOrNull ?: 0x3E,
                    workStartMinute = r["work_start_minute"]?.jsonPrimitive?.intOrNull ?: 540,
                    workEndMinute = r["work_end_minute"]?.jsonPrimitive?.intOrNull ?: 1080,
                    lunchStartMinute = r["lunch_start_minute"]?.jsonPrimitive?.intOrNull,
                    lunchEndMinute = r["lunch_end_minute"]?.jsonPrimitive?.intOrNull,
                )
                // A missing holidays array gives an empty list, and entries without id or date are
                // dropped. sortedBy compares the date strings as text.
                val items = r["holidays"]?.jsonArray.orEmpty().mapNotNull { e ->
                    val o = e.jsonObject
                    val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val date = o["date"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    WorkHolidayItem(
                        id = id,
                        date = date,
                        name = o["name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        // is_workday may come as a boolean or as a number
                        isWorkday = o["is_workday"]?.jsonPrimitive?.booleanOrNull
                            ?: ((o["is_workday"]?.jsonPrimitive?.intOrNull ?: 0) != 0),
                    )
                }.sortedBy { it.date }
                _holidays.value = items
            } catch (e: Exception) {
                // A superseded (cancelled) load stops here; a request timeout, which is also a
                // CancellationException, still shows its error and clears the flag.
                ensureActive()
                _error.value = userMessage(e)
            }
            // Reached after both success and a caught failure, so the loading flag is cleared
            // either way. A cancelled load skips this and leaves the flag to the newer load.
            _isLoading.value = false
        }
    }

    /**
     * Failures of the write come back in the Result instead of being thrown. load() only launches
     * a coroutine, so the Result never reflects the reload, and reload errors land in error
     * instead.
     */
    suspend fun save(s: WorkCalendarSettings): Result<Unit> = runCatching {
        TransportManager.api.workCalendarSet(
            orgId = orgId,
            enabled = s.enabled,
            timezone = s.timezone,
            workdaysMask = s.workdaysMask,
            workStartMinute = s.workStartMinute,
            workEndMinute = s.workEndMinute,
            lunchStartMinute = s.lunchStartMinute,
            lunchEndMinute = s.lunchEndMinute,
        )
        load()
    }

    /** Сохранение из формы: результат уходит в [onSuccess] или текстом ошибки в [onError]. */
    suspend fun save(
        startMin: Int, endMin: Int, lunchStartMin: Int?, lunchEndMin: Int?, enabled: Boolean, timezone: String,
        workdaysMask: Int, onSuccess: () -> Unit, onError: (String) -> Unit,
    ) = save(WorkCalendarSettings(enabled, timezone, workdaysMask, startMin, endMin, lunchStartMin, lunchEndMin))
        .fold({ onSuccess() }, { onError(userMessage(it)) })

    suspend fun addHoliday(date: String, name: String, isWorkday: Boolean): Result<Unit> = runCatching {
        TransportManager.api.workCalendarAddHoliday(
            orgId = orgId, date = date, name = name, isWorkday = isWorkday,
        )
        load()
    }

    suspend fun removeHoliday(id: String): Result<Unit> = runCatching {
        TransportManager.api.workCalendarRemoveHoliday(id)
        load()
    }

    suspend fun importYear(year: Int): Result<Long> = runCatching {
        val r = TransportManager.api.workCalendarImportYear(orgId = orgId, year = year)
        load()
        // The count is read as text and then parsed, so an absent or non-numeric added gives 0.
        r["added"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
    }

    /**
     * Checks are substring matches on the lowercased message, tried in order, so the first code
     * found wins. An unmatched message is shown as is, or a generic text if it is null.
     */
    fun userMessage(err: Throwable): String {
        val s = (err.message ?: "").lowercase()
        return when {
            "invalid_hours" in s -> "Время начала должно быть раньше времени конца"
            "invalid_lunch" in s -> "Обед должен быть внутри рабочих часов"
            "invalid_timezone" in s -> "Часовой пояс не поддерживается"
            "invalid_workdays" in s -> "Неверная маска рабочих дней"
            "invalid_date" in s -> "Неверный формат даты"
            "holiday_not_found" in s -> "Запись о празднике уже удалена"
            "year_not_available" in s -> "Праздники для этого года не загружены"
            "forbidden" in s -> "Нет прав на эту операцию"
            else -> err.message ?: "Ошибка"
        }
    }
}
