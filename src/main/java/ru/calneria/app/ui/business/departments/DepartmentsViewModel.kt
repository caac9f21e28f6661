package ru.calneria.app.ui.business.departments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * ViewModel экрана отделов. Парсинг руками из JsonObject, устойчиво к
 * null/лишним полям.
 */
class DepartmentsViewModel : ViewModel() {

    private val _departments = MutableStateFlow<List<DepartmentItem>>(emptyList())
    val departments: StateFlow<List<DepartmentItem>> = _departments.asStateFlow()

    private val _orgMembers = MutableStateFlow<List<OrgMemberLite>>(emptyList())
    val orgMembers: StateFlow<List<OrgMemberLite>> = _orgMembers.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var orgId: String = ""

    private var loadGen = 0

    fun setOrg(id: String) {
        orgId = id
        load()
    }

    fun load() {
        viewModelScope.launch {
            val gen = ++loadGen
            _isLoading.value = true
            _error.value = null
            try {
                val res = TransportManager.api.deptList(orgId)
                val arr = (res["departments"]?.jsonArray ?: JsonArray(emptyList()))
                val list = arr.mapNotNull { el ->
                    val o = el.jsonObject
                    val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    DepartmentItem(
                        id = id,
                        parentId = o["parent_id"]?.jsonPrimitive?.contentOrNull,
                        name = o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                        description = o["description"]?.jsonPrimitive?.contentOrNull ?: "",
                        sortOrder = o["sort_order"]?.jsonPrimitive?.intOrNull ?: 0,
                        isArchived = (o["is_archived"]?.jsonPrimitive?.intOrNull ?: 0) != 0 ||
                            (o["is_archived"]?.jsonPrimitive?.contentOrNull == "true"),
                        headIds = (o["head_ids"] as? JsonArray ?: JsonArray(emptyList()))
                            .mapNotNull { it.jsonPrimitive.contentOrNull },
                        memberCount = o["member_count"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
                    )
                }
                if (gen == loadGen) _departments.value = list
            } catch (e: Exception) {
                if (gen == loadGen) _error.value = e.message ?: "Ошибка загрузки"
            }
            // Лёгкий список участников организации.
            try {
                val mres = TransportManager.api.getOrgMembers(orgId)
                val marr = mres["members"]?.jsonArray ?: JsonArray(emptyList())
                if (gen == loadGen) _orgMembers.value = marr.mapNotNull { el ->
                    val o = el.jsonObject
                    val uid = o["user_id"]?.jsonPrimitive?.contentOrNull
                        ?: o["id"]?.jsonPrimitive?.contentOrNull
                        ?: return@mapNotNull null
                    val name = o["display_name"]?.jsonPrimitive?.contentOrNull
                        ?: o["full_name"]?.jsonPrimitive?.contentOrNull
                        ?: uid
                    OrgMemberLite(uid, name)
                }
            } catch (e: Exception) {
                // Участники — best-effort: список отделов работает и без них.
            }
            if (gen == loadGen) _isLoading.value = false
        }
    }

    suspend fun create(parentId: String?, name: String): Result<Unit> = runCatching {
        TransportManager.api.deptCreate(orgId, parentId, name.trim(), "")
    }.mapCatching { load() }

    suspend fun rename(id: String, newName: String): Result<Unit> = runCatching {
        TransportManager.api.deptUpdate(id, name = newName.trim())
    }.mapCatching { load() }

    suspend fun move(id: String, newParent: String?): Result<Unit> = runCatching {
        TransportManager.api.deptUpdate(id, parentIdProvided = true, parentId = newParent)
    }.mapCatching { load() }

    suspend fun archive(id: String): Result<Unit> = runCatching {
        TransportManager.api.deptArchive(id)
    }.mapCatching { load() }

    suspend fun delete(id: String, reassignTo: String?): Result<Unit> = runCatching {
        TransportManager.api.deptDelete(id, reassignTo)
    }.mapCatching { load() }

    // ── Сотрудники отдела ───────────────────────────────────────────

    suspend fun addEmployee(
        deptId: String,
        userId: String,
        isHead: Boolean,
        position: String,
    ): Result<Unit> = runCatching {
        TransportManager.api.deptAddEmployee(deptId, userId, isHead, position)
    }.mapCatching { load() }

    suspend fun removeEmployee(deptId: String, userId: String): Result<Unit> = runCatching {
        TransportManager.api.deptRemoveEmployee(deptId, userId)
    }.mapCatching { load() }

    suspend fun setHead(deptId: String, userId: String, isHead: Boolean): Result<Unit> = runCatching {
        TransportManager.api.deptSetHead(deptId, userId, isHead)
    }.mapCatching { load() }

    suspend fun moveEmployee(
        userId: String,
        fromId: String,
        toId: String,
        keepHead: Boolean,
    ): Result<Unit> = runCatching {
        TransportManager.api.deptMoveEmployee(userId, fromId, toId, keepHead)
    }.mapCatching { load() }

    /** Человеко-понятное сообщение из кода ошибки сервера. */
    fun userMessage(err: Throwable): String {
        val m = (err.message ?: "").lowercase()
        return when {
            m.contains("dept_cycle") -> "Нельзя сделать отдел подчинённым своему потомку"
            m.contains("dept_too_deep") -> "Слишком глубокая вложенность (предел 8 уровней)"
            m.contains("dept_has_children") -> "Сначала удалите/перенесите подотделы"
            m.contains("dept_not_found") -> "Отдел не найден"
            m.contains("dept_user_not_in_org") -> "Сотрудник не состоит в организации"
            m.contains("dept_name_empty") -> "Введите название отдела"
            m.contains("dept_parent_foreign") -> "Родительский отдел из другой организации"
            m.contains("dept_employee_not_found") -> "Сотрудник не состоит в этом отделе"
            m.contains("dept_reassign_foreign") -> "Целевой отдел из другой организации"
            m.contains("forbidden") -> "Нет прав на эту операцию"
            else -> err.message ?: "Ошибка"
        }
    }
}
