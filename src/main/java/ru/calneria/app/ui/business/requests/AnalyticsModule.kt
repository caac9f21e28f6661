/*
 * Request analytics for an organization: five tabs loaded on demand from reqAnalytics, shown as
 * KPI cards, pie and bar charts and a daily table, plus export of a file produced by the server.
 * AnalyticsContent owns all state and passes the MutableState holders to loadAnalytics.
 * loadAnalytics writes one tab's result into its holder and toggles loading and error. Rendering
 * reads whichever holder matches activeTab, so data from tabs visited earlier stays cached. Charts
 * take colors from PALETTE by row index.
 */
package ru.calneria.app.ui.business.requests

import android.content.Context
import android.os.Environment
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Chart rows take PALETTE[i % size], so the ninth row reuses the first color.
 */
private val PALETTE = listOf(0xFF2196F3, 0xFF4CAF50, 0xFFFF9800, 0xFFF44336, 0xFF9C27B0, 0xFF009688, 0xFF795548, 0xFF607D8B)
    .map { Color(it) }

/**
 * The selected tab index is the position of activeTab in this list; an unknown key selects index
 * 0.
 */
private val TAB_KEYS = listOf("summary", "by_department", "by_employee", "by_category", "timeline")

/** Загружает вкладку аналитики [tab] и делает её активной. */
internal fun loadAnalytics(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    activeTab: MutableState<String>,
    orgId: String,
    summary: MutableState<JsonObject?>,
    byDept: MutableState<List<JsonObject>>,
    byEmp: MutableState<List<JsonObject>>,
    byCat: MutableState<List<JsonObject>>,
    timeline: MutableState<List<JsonObject>>,
    tab: String,
) {
    // Set before the coroutine starts, so the tab row switches at once while the content waits for
    // data.
    activeTab.value = tab
    scope.launch {
        // Cleared at the start of every load. An error from another tab does not linger over the
        // new one.
        loading.value = true
        error.value = null
        try {
            val r = TransportManager.api.reqAnalytics(orgId, tab)
            // Parsed for every tab, but the summary branch ignores it and reads the "summary"
            // object instead.
            val items = r["items"]?.jsonArray?.map { it.jsonObject }.orEmpty()
            // An unknown tab key leaves every holder unchanged and discards the response.
            when (tab) {
                "summary" -> summary.value = r["summary"]?.jsonObject
                "by_department" -> byDept.value = items
                "by_employee" -> byEmp.value = items
                "by_category" -> byCat.value = items
                "timeline" -> timeline.value = items
            }
        } catch (e: Exception) {
            // An exception without a message still shows a generic "Ошибка" text.
            error.value = e.message ?: "Ошибка"
        }
        // Runs after both success and failure, since the catch does not rethrow.
        loading.value = false
    }
}

/** Выгружает аналитику в CSV или PDF в папку документов приложения. */
internal fun exportAnalytics(scope: CoroutineScope, orgId: String, context: Context, format: String) {
    scope.launch {
        try {
            val r = TransportManager.api.reqAnalyticsExport(orgId, format)
            // Without a server-provided name the file is named after the format; "csv" gives
            // analytics.csv.
            val name = r["file_name"]?.jsonPrimitive?.contentOrNull ?: "analytics.$format"
            val bytes = Base64.decode(r["data"]?.jsonPrimitive?.contentOrNull.orEmpty(), Base64.DEFAULT)
            // getExternalFilesDir returns null when shared storage is unavailable; internal
            // filesDir is used instead. Both are app-specific directories.
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir
            // writeBytes replaces any existing file with the same name.
            val file = File(dir, name).apply { writeBytes(bytes) }
            Toast.makeText(context, "Сохранено: ${file.absolutePath}", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

@Composable
internal fun KpiCard(label: String, value: String) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(Modifier.padding(12.dp)) {
            // The label takes the remaining width, pushing the value to the right edge.
            Text(label, Modifier.weight(1f))
            Text(value, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** Круговая диаграмма долей с подписями под ней. */
@Composable
internal fun PieChart(slices: List<PieSlice>) {
    // Theme colors are turned into ARGB Longs because drawPieChart takes colors as Long and
    // rebuilds Color from them.
    val surface = MaterialTheme.colorScheme.surface.toArgb().toLong()
    val outline = MaterialTheme.colorScheme.outline.toArgb().toLong()
    Column(Modifier.padding(vertical = 8.dp)) {
        Canvas(Modifier.size(160.dp), onDraw = PieChartDrawLambda(Color.Gray.toArgb().toLong(), slices, surface, outline, 2f, 0f, surface))
        slices.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).background(s.color))
                // The legend truncates values with toInt; 2.7 is shown as 2.
                Text(" ${s.label}: ${s.value.toInt()}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Рисует доли [slices] по кругу; [radius] 0 — по размеру холста. Без данных круг заливается
 * [color]; центр закрашивается [centerColor], контур — [borderColor].
 */
internal fun drawPieChart(
    color: Long, slices: List<PieSlice>, centerColor: Long, borderColor: Long, strokeWidth: Float, radius: Float,
    bg: Long, drawScope: DrawScope,
) = with(drawScope) {
    // A radius of zero or less means half the canvas's shorter side; on the 160dp canvas that is
    // 80dp.
    val r = if (radius > 0f) radius else size.minDimension / 2
    val topLeft = Offset(center.x - r, center.y - r)
    // The background disc is drawn first, so slices and the center disc cover it.
    drawCircle(Color(bg), r)
    val total = slices.sumOf { it.value.toDouble() }.toFloat()
    // An empty or zero-sum list fills the circle with color. The drawArc guard below skips slices
    // whose sweep would divide by zero.
    if (total <= 0f) drawCircle(Color(color), r)
    // Angles start at -90°, the top of the circle, and sweep clockwise. Values 1 and 3 give a 90°
    // slice from -90° to 0°, then 270° from 0° to 270°.
    var start = -90f
    slices.forEach { s ->
        val sweep = 360f * s.value / total
        if (total > 0f) drawArc(s.color, start, sweep, useCenter = true, topLeft = topLeft, size = Size(r * 2, r * 2))
        start += sweep
    }
    // Painting the center at 45% of the radius turns the pie into a ring.
    drawCircle(Color(centerColor), r * 0.45f)
    // The outline is drawn last, so it stays on top of the slices.
    drawCircle(Color(borderColor), r, style = Stroke(strokeWidth))
}

/** Горизонтальные столбцы: подпись, полоса по доле от наибольшего значения и число. */
@Composable
internal fun BarChart(bars: List<BarItem>) {
    // An empty list or a maximum of zero or less uses 1, so the division below never divides by
    // zero.
    val max = bars.maxOfOrNull { it.value }?.takeIf { it > 0f } ?: 1f
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        bars.forEach { b ->
            Row(Modifier.height(22.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(b.label, Modifier.width(120.dp), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                Box(Modifier.weight(1f).fillMaxHeight().padding(vertical = 4.dp)) {
                    // The bar's width is its value over the largest value; values 5 and 10 give
                    // half and full width.
                    Box(Modifier.fillMaxWidth(b.value / max).fillMaxHeight().background(b.color))
                }
                Text(" ${b.value.toInt()}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Missing or unparsable numbers become 0 and missing text becomes "—", so rows always render.
 */
private fun JsonObject.int(key: String) = this[key]?.jsonPrimitive?.intOrNull ?: 0
private fun JsonObject.num(key: String) = this[key]?.jsonPrimitive?.floatOrNull ?: 0f
private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull ?: "—"

@Composable
fun RequestAnalyticsScreen(orgId: String, orgName: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    Scaffold(topBar = {
        TopAppBar(
            title = { AnalyticsTitle(orgName)() },
            navigationIcon = { AnalyticsBackButton(onBack)() },
            actions = { AnalyticsActions(scope, orgId, context)(this) },
        )
    }) { padding -> AnalyticsContent(orgId, Modifier.padding(padding)) }
}

/** Вкладки аналитики заявок и их содержимое; общий для экрана аналитики и режима обзора. */
@Composable
internal fun AnalyticsContent(orgId: String, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val activeTab = remember { mutableStateOf("summary") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val summary = remember { mutableStateOf<JsonObject?>(null) }
    val byDept = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val byEmp = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val byCat = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val timeline = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Loads the summary tab once per orgId. The work runs in the composition scope, not the
    // effect's scope.
    LaunchedEffect(orgId) { loadAnalytics(scope, loading, error, activeTab, orgId, summary, byDept, byEmp, byCat, timeline, "summary") }
    Column(modifier.fillMaxSize()) {
        ScrollableTabRow(selectedTabIndex = TAB_KEYS.indexOf(activeTab.value).coerceAtLeast(0)) {
            AnalyticsTabs(activeTab, scope, loading, error, orgId, summary, byDept, byEmp, byCat, timeline)()
        }
        // Shown above the spinner or list, and kept until the next load clears it.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
        // While loading, the spinner replaces the list. return@Column skips building the list
        // entirely.
        if (loading.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Column
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            // A summary that has not loaded yet, or has no "summary" object, adds no items.
            when (activeTab.value) {
                "summary" -> summary.value?.let { s ->
                    item { SummaryKpiTotal(s.int("total")).invoke(this) }
                    item { SummaryKpiDone(s.int("done"), s.int("done_pct")).invoke(this) }
                    item { SummaryKpiOverdue(s.int("overdue")).invoke(this) }
                    item { SummaryKpiAverage(s.int("avg_minutes")).invoke(this) }
                    item { SummaryKpiP50(s.int("p50_minutes")).invoke(this) }
                    item { SummaryKpiP90(s.int("p90_minutes")).invoke(this) }
                    item { with(ComposableSingletonsAnalyticsModuleKt24) { StatusDistributionTitle() } }
                    // Slices follow the entry order of by_status. Each status gets its label and a
                    // palette color by position; a non-numeric count becomes 0.
                    val slices = s["by_status"]?.jsonObject.orEmpty().entries.mapIndexed { i, (status, n) ->
                        PieSlice(requestStatusLabel(status), n.jsonPrimitive.floatOrNull ?: 0f, PALETTE[i % PALETTE.size])
                    }
                    item { SummaryViewEmptyOrPie(slices).invoke(this) }
                }
                "by_department" -> {
                    val rows = byDept.value
                    item { DepartmentBarItem(rows.mapIndexed { i, o -> BarItem(o.text("dept_name"), o.num("total"), PALETTE[i % PALETTE.size]) })(this) }
                    items(rows.size) { DepartmentItemContent(rows)(this, it) }
                }
                "by_employee" -> {
                    val rows = byEmp.value
                    item { EmployeeBarItem(rows.mapIndexed { i, o -> BarItem(o.text("user_name"), o.num("assigned"), PALETTE[i % PALETTE.size]) })(this) }
                    items(rows.size) { EmployeeViewItemContent(rows).invoke(this, it) }
                }
                "by_category" -> {
                    val rows = byCat.value
                    item { CategoryPieContent(rows.mapIndexed { i, o -> PieSlice(o.text("category_name"), o.num("total"), PALETTE[i % PALETTE.size]) })(this) }
                    items(rows.size) { CategoryItemContent(rows)(this, it) }
                }
                "timeline" -> {
                    // TimelinePoint keeps date, created and done. auto_closed is read from the raw
                    // row at the same index, which keeps both lists aligned.
                    val points = timeline.value.map { TimelinePoint(it.text("date"), it.num("created"), it.num("done")) }
                    item { with(ComposableSingletonsAnalyticsModuleKt17) { DailyTableHeader() } }
                    items(points.size) { i ->
                        val p = points[i]
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            // Four equal-weight columns: date, created, done, auto-closed.
                            listOf(p.date, p.created.toInt().toString(), p.done.toInt().toString(),
                                timeline.value[i].int("auto_closed").toString()).forEach { Text(it, Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}
