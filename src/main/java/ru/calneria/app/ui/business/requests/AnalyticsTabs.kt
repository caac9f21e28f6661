/*
 * Emits five tabs for the analytics views, keyed summary, by_department, by_employee, by_category
 * and timeline. Each tab's selected flag is computed from activeTab.value. Every click calls
 * loadAnalytics with the same shared MutableState holders plus that tab's key string; the holders
 * are loading, error, activeTab, summary and the department, employee, category and timeline
 * lists. The caller owns this state and this class only passes it through, keeping none of its
 * own.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class AnalyticsTabs(
    private val activeTab: MutableState<String>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val orgId: String,
    private val summary: MutableState<JsonObject?>,
    private val byDept: MutableState<List<JsonObject>>,
    private val byEmp: MutableState<List<JsonObject>>,
    private val byCat: MutableState<List<JsonObject>>,
    private val timeline: MutableState<List<JsonObject>>
) {
    @Composable
    operator fun invoke() {
        // The key string must be identical in the selected check and in the loadAnalytics call.
        // For example, when activeTab holds "by_department", only the second tab shows as
        // selected.
        Tab(
            selected = activeTab.value == "summary",
            onClick = { loadAnalytics(scope, loading, error, activeTab, orgId, summary, byDept, byEmp, byCat, timeline, "summary") },
            content = { Text("Сводка") }
        )
        Tab(
            selected = activeTab.value == "by_department",
            onClick = { loadAnalytics(scope, loading, error, activeTab, orgId, summary, byDept, byEmp, byCat, timeline, "by_department") },
            content = { Text("По отделам") }
        )
        Tab(
            selected = activeTab.value == "by_employee",
            onClick = { loadAnalytics(scope, loading, error, activeTab, orgId, summary, byDept, byEmp, byCat, timeline, "by_employee") },
            content = { Text("По сотрудникам") }
        )
        Tab(
            selected = activeTab.value == "by_category",
            onClick = { loadAnalytics(scope, loading, error, activeTab, orgId, summary, byDept, byEmp, byCat, timeline, "by_category") },
            content = { Text("По категориям") }
        )
        Tab(
            selected = activeTab.value == "timeline",
            onClick = { loadAnalytics(scope, loading, error, activeTab, orgId, summary, byDept, byEmp, byCat, timeline, "timeline") },
            content = { Text("Динамика") }
        )
    }
}
