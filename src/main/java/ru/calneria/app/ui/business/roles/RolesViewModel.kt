/*
 * Keeps the roles screen state for one organization in StateFlows that the UI observes. setOrg
 * stores the org id and starts load, which fetches the role list, the permission catalog and the
 * current user's permissions one after another. The create, update, delete, assign and unassign
 * calls each run an API call inside runCatching and then start load again. Each returns a Result
 * right away, while the flows refresh later. saveRole wraps create and update and turns a failure
 * into a Russian message through userMessage, which looks for server error codes in the exception
 * text.
 */
package ru.calneria.app.ui.business.roles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.calneria.app.transport.TransportManager

class RolesViewModel : ViewModel() {

    /**
     * Replaced as a whole by each load; if the role list request fails, the previous list stays.
     */
    private val _roles = MutableStateFlow<List<RoleItem>>(emptyList())
    val roles: StateFlow<List<RoleItem>> = _roles.asStateFlow()

    /**
     * A failed catalog request is ignored, so the previous catalog stays and error is not set.
     */
    private val _catalog = MutableStateFlow<List<CatalogItem>>(emptyList())
    val catalog: StateFlow<List<CatalogItem>> = _catalog.asStateFlow()

    private val _myPerms = MutableStateFlow<List<UserPerm>>(emptyList())
    val myPerms: StateFlow<List<UserPerm>> = _myPerms.asStateFlow()

    /**
     * Set to true for the whole load, across all three requests, and back to false after the last
     * one.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Cleared at the start of every load; only a failure of the role list request sets it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Set only by setOrg; every org-scoped request reads the value current at call time.
     */
    private var orgId: String = ""

    /** Доступные пресеты прав. */
    val presetOptions: List<PresetOption> = listOf(
        PresetOption("requests_full",        "Полный доступ к заявкам"),
        PresetOption("view_own_dept",        "Видеть только свой отдел"),
        PresetOption("employees_manage",     "Управление сотрудниками"),
        PresetOption("view_only",            "Только просмотр"),
        PresetOption("documents_archivist",  "Архивариус документов"),
        PresetOption("dispatcher",           "Диспетчер заявок"),
    )

    /**
     * Set the org before calling load or any assignment call, since they all send orgId.
     */
    fun setOrg(id: String) {
        orgId = id
        load()
    }

    /**
     * Starts a coroutine and returns at once. The three try blocks are separate, so a failure in
     * one request does not skip the others.
     */
    fun load() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val res = TransportManager.api.rolesList(orgId)
                _roles.value = parseRoles(res["roles"]?.jsonArray)
            } catch (e: Exception) {
                _error.value = e.message ?: "Ошибка загрузки"
            }
            try {
                val cat = TransportManager.api.rolesPermissionsCatalog()
                // A response without "catalog" gives an empty list; a value that is not an array
                // throws and is ignored.
                val arr = cat["catalog"]?.jsonArray ?: JsonArray(emptyList())
                _catalog.value = arr.mapNotNull { el ->
                    val o = el.jsonObject
                    // Entries without a key are dropped; a missing group or description becomes an
                    // empty string.
                    val key = o["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val group = o["group"]?.jsonPrimitive?.contentOrNull ?: ""
                    val desc = o["description"]?.jsonPrimitive?.contentOrNull ?: ""
                    CatalogItem(key, group, desc)
                }
            } catch (_: Exception) { /* ошибку каталога игнорируем */ }
            try {
                val my = TransportManager.api.permissionsMy(orgId)
                // Same pattern as the catalog: a missing "permissions" gives an empty list, and a
                // failure keeps the previous value.
                val arr = my["permissions"]?.jsonArray ?: JsonArray(emptyList())
                _myPerms.value = arr.mapNotNull { el ->
                    val o = el.jsonObject
                    // Entries without a key are dropped; scope defaults to "org".
                    val key = o["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    UserPerm(
                        key = key,
                        scope = o["scope"]?.jsonPrimitive?.contentOrNull ?: "org",
                        sourceRoleId = o["source_role_id"]?.jsonPrimitive?.contentOrNull ?: "",
                    )
                }
            } catch (_: Exception) { /* tolerate */ }
            // Reached even after failures, because every request has its own catch.
            _isLoading.value = false
        }
    }

    /**
     * A null array gives an empty list, and an element without an id is dropped. is_system is true
     * for a nonzero number or the string "true". For example, 1 and "true" both give true, while
     * 0, "false" or no field give false. member_count is read from the primitive's text, so 12 and
     * "12" both give 12; text that is not numeric gives 0. An element that is not an object
     * throws, and load reports that as an error.
     */
    private fun parseRoles(arr: JsonArray?): List<RoleItem> =
        arr?.mapNotNull { el ->
            val o = el.jsonObject
            RoleItem(
                id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                name = o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                description = o["description"]?.jsonPrimitive?.contentOrNull ?: "",
                parentRoleId = o["parent_role_id"]?.jsonPrimitive?.contentOrNull,
                isSystem = (o["is_system"]?.jsonPrimitive?.intOrNull ?: 0) != 0
                    || o["is_system"]?.jsonPrimitive?.contentOrNull == "true",
                memberCount = o["member_count"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
            )
        } ?: emptyList()

    /** Загружает роль вместе с её правами; при ошибке возвращает null. */
    suspend fun loadRoleWithPerms(roleId: String): Pair<RoleItem, List<PermissionAssignment>>? = runCatching {
        // Any network or parse failure here is caught by runCatching and turns into null.
        val res = TransportManager.api.rolesGet(roleId)
        // A response without a "role" object also gives null.
        val roleObj = res["role"]?.jsonObject ?: return@runCatching null
        // Unlike parseRoles, a missing id becomes an empty string instead of dropping the role.
        // memberCount is always 0 because this response is not read for it.
        val role = RoleItem(
            id = roleObj["id"]?.jsonPrimitive?.contentOrNull ?: "",
            name = roleObj["name"]?.jsonPrimitive?.contentOrNull ?: "",
            description = roleObj["description"]?.jsonPrimitive?.contentOrNull ?: "",
            parentRoleId = roleObj["parent_role_id"]?.jsonPrimitive?.contentOrNull,
            isSystem = (roleObj["is_system"]?.jsonPrimitive?.intOrNull ?: 0) != 0
                || roleObj["is_system"]?.jsonPrimitive?.contentOrNull == "true",
            memberCount = 0L,
        )
        // A missing permissions array gives an empty list; entries without a key are dropped and
        // scope defaults to "org".
        val perms = (roleObj["permissions"]?.jsonArray ?: JsonArray(emptyList())).mapNotNull { el ->
            val o = el.jsonObject
            PermissionAssignment(
                key = o["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                scope = o["scope"]?.jsonPrimitive?.contentOrNull ?: "org",
            )
        }
        role to perms
    }.getOrNull()

    suspend fun create(
        name: String,
        description: String?,
        parentRoleId: String?,
        perms: List<PermissionAssignment>,
    ) = runCatching {
        // Only the name is trimmed; the description is sent as given.
        TransportManager.api.rolesCreate(
            orgId = orgId,
            name = name.trim(),
            description = description,
            parentRoleId = parentRoleId,
            permissions = permsToJson(perms),
        )
        // Runs only if rolesCreate did not throw. It starts a refresh without waiting for it, so
        // the flows may still show old data when the Result returns.
        load()
    }

    suspend fun update(
        roleId: String,
        name: String?,
        description: String?,
        parentRoleId: String?,
        parentRoleIdSet: Boolean,
        perms: List<PermissionAssignment>?,
    ) = runCatching {
        // A null perms is sent as null, not as an empty array. parentRoleId and parentRoleIdSet
        // are passed through unchanged.
        TransportManager.api.rolesUpdate(
            roleId = roleId,
            name = name?.trim(),
            description = description,
            parentRoleId = parentRoleId,
            parentRoleIdSet = parentRoleIdSet,
            permissions = perms?.let { permsToJson(it) },
        )
        load()
    }

    /** Создаёт (roleId == null) или обновляет роль; возвращает текст ошибки или null. */
    suspend fun saveRole(
        roleId: String?,
        name: String,
        description: String,
        parentRoleId: String?,
        perms: Map<String, String>,
    ): String? {
        // Each map entry becomes a key-to-scope assignment, in the map's iteration order.
        val list = perms.map { PermissionAssignment(it.key, it.value) }
        // Updates always pass parentRoleIdSet = true, so the parent is sent even when it is null.
        val result = if (roleId == null) create(name, description, parentRoleId, list)
            else update(roleId, name, description, parentRoleId, true, list)
        // Returns null on success, otherwise the translated message.
        return result.exceptionOrNull()?.let { userMessage(it) }
    }

    suspend fun delete(roleId: String, reassignTo: String) = runCatching {
        // reassignTo is passed to the API as given; load runs only if the delete succeeds.
        TransportManager.api.rolesDelete(roleId, reassignTo)
        load()
    }

    suspend fun assign(userId: String, roleId: String) = runCatching {
        // Uses the stored orgId together with the user and role ids.
        TransportManager.api.rolesAssign(orgId, userId, roleId)
        load()
    }

    suspend fun unassign(userId: String, roleId: String) = runCatching {
        TransportManager.api.rolesUnassign(orgId, userId, roleId)
        load()
    }

    suspend fun applyPreset(roleId: String, presetKey: String) = runCatching {
        // Unlike the other changes, this does not call load, so the roles flow is not refreshed.
        TransportManager.api.rolesPresetApply(roleId, presetKey)
    }

    /**
     * For example, [PermissionAssignment("roles.edit", "org")] becomes
     * [{"key":"roles.edit","scope":"org"}].
     */
    private fun permsToJson(perms: List<PermissionAssignment>): JsonArray = buildJsonArray {
        for (p in perms) {
            add(buildJsonObject {
                put("key", p.key)
                put("scope", p.scope)
            })
        }
    }

    /**
     * Matching ignores case and looks for substrings, so order matters. "role_system_readonly"
     * must come before "role_system", because the longer code contains the shorter one.
     * "forbidden" is checked last so the more specific codes win. A message with no known code is
     * returned as it is, and a null message gives "Ошибка".
     */
    fun userMessage(err: Throwable): String {
        val msg = err.message ?: ""
        val low = msg.lowercase()
        return when {
            low.contains("role_cycle") -> "Нельзя сделать роль наследницей собственного потомка"
            low.contains("role_inheritance_too_deep") -> "Слишком глубокое наследование (предел 5 уровней)"
            low.contains("role_system_readonly") -> "Системную роль нельзя переименовать"
            low.contains("role_system") -> "Системную роль удалить нельзя"
            low.contains("role_owner_cannot_unassign") ->
                "У владельца нельзя снять системную роль «Владелец»"
            low.contains("role_not_found") -> "Роль не найдена"
            low.contains("role_parent_not_found") -> "Родительская роль не найдена"
            low.contains("role_parent_foreign") -> "Родительская роль из другой организации"
            low.contains("role_user_not_in_org") -> "Сотрудник не состоит в организации"
            low.contains("role_name_empty") -> "Введите название роли"
            // Puts the whole original message into the text, not just the permission key.
            low.contains("invalid_permission") -> "Неизвестное право: ${err.message ?: ""}"
            low.contains("preset_unknown") -> "Неизвестный пресет"
            low.contains("forbidden") -> "Нет прав на эту операцию"
            else -> err.message ?: "Ошибка"
        }
    }

    /**
     * Maps a catalog group key to its display title; an unknown key is returned unchanged.
     */
    fun groupTitle(group: String): String = when (group) {
        "requests" -> "Заявки"
        "vacancies" -> "Вакансии"
        "employees" -> "Сотрудники"
        "departments" -> "Отделы"
        "org_settings" -> "Настройки организации"
        "org_blacklist" -> "Чёрный список"
        "roles" -> "Роли"
        "documents" -> "Документы"
        "announcements" -> "Объявления"
        "analytics" -> "Аналитика"
        "tasks" -> "Задачи"
        "work_calendar" -> "Рабочий календарь"
        "org_directory" -> "Каталог сотрудников"
        "overview" -> "Режим обзора"
        "org_moderation" -> "Модерация"
        "key_recovery" -> "Восстановление ключа"
        "legacy_departments" -> "Отделы (старая модель)"
        else -> group
    }
}

/** Пресет прав для редактора роли. */
data class PresetOption(val key: String, val label: String)

/** Право текущего пользователя: ключ, область и роль, из которой оно получено. */
data class UserPerm(val key: String, val scope: String, val sourceRoleId: String)
