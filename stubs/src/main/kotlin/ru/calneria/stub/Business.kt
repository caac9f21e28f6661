// Stands in for the app's server for local runs and tests (not the real server): organizations,
// staff and invitations, directory, blacklist, moderation, announcements, tasks, vacancies,
// applications and resumes, departments, roles and permissions, work calendars and holidays,
// requests (the v1 view and the v3 module: categories, chat, delegation, executors, hidden
// participants, timers, analytics) and overview mode.
package ru.calneria.stub

import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class Org(val id: String, var name: String, val parentId: String?) {
    var legalForm: String? = null
    var inn: String? = null
    var altName: String? = null
    var city: String? = null
    var region: String? = null
    var hidden = false
    val members = LinkedHashMap<String, OrgMember>()
    /** user id → (reason, blocked at) */
    val blacklist = LinkedHashMap<String, Pair<String, String>>()
    val announcements = ArrayList<JsonObject>()
    var calendar = obj(
        "enabled" to false, "timezone" to "Europe/Moscow", "workdays_mask" to 0x3E,
        "work_start_minute" to 540, "work_end_minute" to 1080,
    )
}

class OrgMember(val userId: String, var role: String, val position: String, val department: String, val employmentType: String) {
    val roleIds = LinkedHashSet<String>()
}

class Invite(val id: String, val org: Org, val inviterId: String, val userId: String, val fields: JsonObject, val createdAt: String) {
    var status = "pending"
}

class Dept(val id: String, val org: Org, var parentId: String?, var name: String, val description: String, val sortOrder: Int) {
    var archived = false
    /** user id → is head */
    val employees = LinkedHashMap<String, Boolean>()
    val positions = HashMap<String, String>()
}

class OrgRole(val id: String, val org: Org, var name: String, var description: String, var parentId: String?, val isSystem: Boolean) {
    /** permission key → scope */
    var perms: Map<String, String> = emptyMap()
}

class Category(val id: String, val org: Org, val name: String, val parentId: String?, val color: String, val fallback: Boolean) {
    var archived = false
    var visibility = "all"
    var roleIds = emptyList<String>()
    var deptIds = emptyList<String>()
    val templateIds = LinkedHashSet<String>()
}

class TimerTpl(val id: String, val org: Org, var fields: JsonObject) {
    var archived = false
}

class Req(val id: String, val org: Org, val senderId: String, val subject: String, val message: String, val categoryIds: List<String>, val createdAt: String) {
    var status = "new"
    var priority = "normal"
    var attempt = 1
    var etaAt: String? = null
    var doneAt: String? = null
    var ownerUserId: String? = null
    var ownerDeptId: String? = null
    /** user id → role (executor | observer) */
    val executors = LinkedHashMap<String, String>()
    val subscribers = HashSet<String>()
    val messages = ArrayList<JsonObject>()
    /** exclusion id → (user id, department id) */
    val hidden = LinkedHashMap<String, Pair<String?, String?>>()
    val delegations = ArrayList<Delegation>()
    val extensions = ArrayList<JsonObject>()
}

class Delegation(
    val id: String, val req: Req, val fromUserId: String, val fromDeptId: String?, val toUserId: String?, val toDeptId: String?,
    val kind: String, val note: String?, val createdAt: String,
) {
    var decision = if (kind == "delegate" && fromDeptId != null && toDeptId != fromDeptId) "pending" else "accepted"
    var decidedAt: String? = null
    var decisionNote: String? = null
}

class BusinessState {
    private var seq = 0L
    /** Sequential numeric ids, so the callers that send ids as numbers find them too. */
    fun id() = (++seq).toString()
    val orgs = LinkedHashMap<String, Org>()
    val invites = LinkedHashMap<String, Invite>()
    val depts = LinkedHashMap<String, Dept>()
    val roles = LinkedHashMap<String, OrgRole>()
    val categories = LinkedHashMap<String, Category>()
    val templates = LinkedHashMap<String, TimerTpl>()
    val requests = LinkedHashMap<String, Req>()
    val tasks = LinkedHashMap<String, JsonObject>()
    val vacancies = LinkedHashMap<String, JsonObject>()
    val applications = LinkedHashMap<String, JsonObject>()
    /** resume id → (owner id, fields) */
    val resumes = LinkedHashMap<String, Pair<String, JsonObject>>()
    /** holiday id → (org, fields) */
    val holidays = LinkedHashMap<String, Pair<Org, JsonObject>>()
    /** user id → org ids opened in overview mode */
    val overview = HashMap<String, MutableSet<String>>()
}

private val MANAGERS = setOf("owner", "admin")

/** Permission catalog: key → description; the group is the part before the dot. */
private val CATALOG = linkedMapOf(
    "employees.view" to "Видеть сотрудников", "employees.invite" to "Приглашать и добавлять сотрудников",
    "employees.fire" to "Увольнять сотрудников", "employees.edit_profile" to "Править профили сотрудников",
    "departments.view" to "Видеть структуру", "departments.manage" to "Менять структуру",
    "roles.view" to "Видеть роли", "roles.manage" to "Управлять ролями",
    "requests.view_all" to "Видеть все заявки", "requests.view_dept" to "Видеть заявки отдела",
    "requests.view_assigned" to "Видеть назначенные заявки", "requests.create" to "Создавать заявки",
    "requests.take" to "Брать заявки в работу", "requests.assign_executor" to "Назначать исполнителей",
    "requests.delegate" to "Делегировать заявки", "requests.set_priority" to "Менять приоритет",
    "requests.close" to "Закрывать заявки", "requests.reject" to "Отклонять заявки", "requests.reopen" to "Открывать заново",
    "requests.manage_categories" to "Управлять категориями", "requests.manage_timers" to "Управлять таймерами",
    "requests.extend_deadline" to "Продлевать сроки", "requests.export" to "Выгружать отчёты",
    "documents.view_org" to "Видеть документы", "documents.view_logs" to "Видеть журнал документов",
    "documents.manage_trash" to "Управлять корзиной", "analytics.view" to "Видеть аналитику",
    "announcements.view" to "Читать объявления", "vacancies.view" to "Видеть вакансии", "vacancies.manage" to "Управлять вакансиями",
    "tasks.view" to "Видеть задачи", "org_directory.view" to "Видеть справочник",
    "work_calendar.manage" to "Настраивать рабочий календарь", "org_settings.manage" to "Менять настройки организации",
    "org_blacklist.manage" to "Вести чёрный список", "overview.enter" to "Режим обзора",
)

private val EMPLOYEE_PERMS = listOf(
    "employees.view", "departments.view", "roles.view", "requests.view_assigned", "requests.create", "announcements.view",
    "vacancies.view", "tasks.view", "org_directory.view", "documents.view_org",
)

private val Ctx.biz get() = state.business

private fun Ctx.name(userId: String?) = state.users[userId]?.displayName

private fun Ctx.org(p: JsonObject, key: String = "org_id") = biz.orgs[p.need(key)] ?: throw ApiError("ORG_NOT_FOUND")

/** The permissions of [userId] in [org]: key → scope, from its roles and their parents. */
private fun Ctx.perms(org: Org, userId: String): Map<String, String> {
    val out = HashMap<String, String>()
    org.members[userId]?.roleIds?.forEach { id ->
        var role = biz.roles[id]
        var depth = 0
        while (role != null && depth++ < 6) {
            role.perms.forEach { (k, v) -> out.putIfAbsent(k, v) }
            role = biz.roles[role.parentId]
        }
    }
    return out
}

/** The owner and admins may do everything; other members what their roles grant. */
private fun Ctx.can(org: Org, key: String) = org.members[me.id]?.role in MANAGERS || key in perms(org, me.id)

private fun Ctx.require(org: Org, key: String) {
    if (!can(org, key)) throw ApiError("FORBIDDEN")
}

/** Members read their org; others only during an overview session. */
private fun Ctx.reader(org: Org) {
    if (me.id !in org.members && org.id !in biz.overview[me.id].orEmpty()) throw ApiError("FORBIDDEN")
}

private fun Ctx.join(org: Org, userId: String, role: String, fields: JsonObject) {
    if (userId in org.blacklist) throw ApiError("USER_BLOCKED")
    if (userId in org.members) throw ApiError("ALREADY_MEMBER")
    val m = OrgMember(userId, role, fields.str("position").orEmpty(), fields.str("department").orEmpty(),
        fields.str("employment_type") ?: "full_time")
    biz.roles.values.firstOrNull { it.org == org && it.isSystem && it.name == "Сотрудник" }?.let { m.roleIds += it.id }
    org.members[userId] = m
    org.announcements += obj(
        "id" to biz.id(), "title" to "В команде новый сотрудник",
        "body" to listOf(name(userId), m.position.ifBlank { null }).filterNotNull().joinToString(" — "),
        "author_name" to org.name, "created_at" to state.stamp(), "requires_ack" to false, "ack_count" to 0,
    )
}

private fun Ctx.createOrg(p: JsonObject): Org {
    val name = p.need("name").trim()
    val parent = p.str("parent_org_id")?.let { biz.orgs[it] ?: throw ApiError("ORG_NOT_FOUND") }
    if (parent != null && parent.members[me.id]?.role !in MANAGERS) throw ApiError("FORBIDDEN")
    val org = Org(biz.id(), name, parent?.id)
    org.setDetails(p)
    biz.orgs[org.id] = org
    val owner = OrgRole(biz.id(), org, "Владелец", "Все права", null, true).apply { perms = CATALOG.keys.associateWith { "org" } }
    val employee = OrgRole(biz.id(), org, "Сотрудник", "Базовые права", null, true).apply { perms = EMPLOYEE_PERMS.associateWith { "org" } }
    listOf(owner, employee).forEach { biz.roles[it.id] = it }
    org.members[me.id] = OrgMember(me.id, "owner", "", "", "full_time").apply { roleIds += owner.id }
    Category(biz.id(), org, "Прочее", null, "#888888", true).let { biz.categories[it.id] = it }
    return org
}

private fun Org.setDetails(p: JsonObject) {
    legalForm = p.str("legal_form")
    inn = p.str("inn")
    altName = p.str("alt_name")
    city = p.str("city")
    region = p.str("region")
}

private fun Org.json() = obj("id" to id, "name" to name, "legal_form" to legalForm, "inn" to inn, "alt_name" to altName,
    "city" to city, "region" to region, "hidden" to hidden)

private fun Ctx.deptOf(org: Org, userId: String) = biz.depts.values.firstOrNull { it.org == org && userId in it.employees }

private fun Ctx.directory(org: Org) = org.members.values.map { m ->
    val u = state.users[m.userId]
    obj(
        "id" to m.userId, "user_id" to m.userId, "account_id" to m.userId, "display_name" to u?.displayName,
        "full_name" to u?.displayName, "email" to u?.email, "role" to m.role, "position" to m.position.ifBlank { null },
        "department" to (deptOf(org, m.userId)?.name ?: m.department.ifBlank { null }),
    )
}

private fun Ctx.dept(p: JsonObject, key: String = "dept_id") = biz.depts[p.need(key)] ?: throw ApiError("DEPT_NOT_FOUND")

private fun Ctx.deptJson(d: Dept) = obj(
    "id" to d.id, "parent_id" to d.parentId, "name" to d.name, "description" to d.description, "sort_order" to d.sortOrder,
    "is_archived" to d.archived, "head_ids" to d.employees.filterValues { it }.keys.toList(), "member_count" to d.employees.size,
)

private fun Ctx.role(p: JsonObject) = biz.roles[p.need("role_id")] ?: throw ApiError("ROLE_NOT_FOUND")

private fun Ctx.roleJson(r: OrgRole) = obj(
    "id" to r.id, "name" to r.name, "description" to r.description, "parent_role_id" to r.parentId, "is_system" to r.isSystem,
    "member_count" to r.org.members.values.count { r.id in it.roleIds },
)

/** Permissions from the payload; unknown keys fail with INVALID_PERMISSION. */
private fun permsOf(p: JsonObject): Map<String, String> = (p["permissions"] as? JsonArray).orEmpty().associate {
    val o = it as JsonObject
    val key = o.need("key")
    if (key !in CATALOG) throw ApiError("INVALID_PERMISSION:$key")
    key to (o.str("scope") ?: "org")
}

private fun Ctx.setParentRole(role: OrgRole, parentId: String?) {
    var r = parentId?.let { biz.roles[it] ?: throw ApiError("ROLE_PARENT_NOT_FOUND") }
    if (r != null && r.org != role.org) throw ApiError("ROLE_PARENT_FOREIGN")
    var depth = 0
    while (r != null) {
        if (r == role) throw ApiError("ROLE_CYCLE")
        if (++depth > 5) throw ApiError("ROLE_INHERITANCE_TOO_DEEP")
        r = biz.roles[r.parentId]
    }
    role.parentId = parentId
}

// ── Requests (v3) ──

private fun Ctx.req(p: JsonObject) = biz.requests[p.need("request_id")] ?: throw ApiError("REQUEST_NOT_FOUND")

private fun Ctx.hiddenFrom(r: Req, userId: String): Boolean {
    val dept = deptOf(r.org, userId)?.id
    return r.hidden.values.any { (u, d) -> u == userId || (d != null && d == dept) }
}

private fun Ctx.sees(r: Req): Boolean {
    if (r.org.id in biz.overview[me.id].orEmpty()) return true
    if (me.id !in r.org.members) return false
    if (r.senderId == me.id || me.id in r.executors || r.ownerUserId == me.id) return true
    if (hiddenFrom(r, me.id)) return false
    return can(r.org, "requests.view_all") ||
        (r.ownerDeptId != null && r.ownerDeptId == deptOf(r.org, me.id)?.id && can(r.org, "requests.view_dept"))
}

private fun Ctx.visibleReq(p: JsonObject) = req(p).also { if (!sees(it)) throw ApiError("FORBIDDEN") }

private fun Ctx.reqItem(r: Req) = obj(
    "id" to r.id, "org_id" to r.org.id, "subject" to r.subject, "message" to r.message, "status" to r.status,
    "priority" to r.priority, "sender_id" to r.senderId, "sender_name" to name(r.senderId), "eta_at" to r.etaAt,
    "created_at" to r.createdAt, "submission_attempt" to r.attempt,
)

private fun Ctx.category(p: JsonObject) = biz.categories[p.need("category_id")] ?: throw ApiError("CATEGORY_NOT_FOUND")

private fun Ctx.categoryJson(c: Category) = obj(
    "id" to c.id, "parent_id" to c.parentId, "name" to c.name, "color" to c.color, "is_fallback" to c.fallback,
    "is_archived" to c.archived, "visibility_mode" to c.visibility,
    "member_visible" to (c.visibility == "all" || can(c.org, "requests.manage_categories") ||
        c.org.members[me.id]?.roleIds.orEmpty().any { it in c.roleIds } || deptOf(c.org, me.id)?.id in c.deptIds),
)

private fun Ctx.chatPost(r: Req, text: String, kind: String = "text"): JsonObject {
    val m = obj(
        "id" to biz.id(), "sender_id" to me.id, "sender_name" to me.displayName, "text" to text, "content" to text,
        "kind" to kind, "created_at" to state.stamp(),
    )
    r.messages += m
    return m
}

/** Handler roles may move a request along; the sender acts on its own request. */
private fun Ctx.handles(r: Req, key: String) = me.id in r.executors || can(r.org, key)

private fun Ctx.transition(r: Req, from: Set<String>, to: String, allowed: Boolean) {
    if (!allowed) throw ApiError("FORBIDDEN")
    if (r.status !in from) throw ApiError("INVALID_STATUS")
    r.status = to
    if (to == "completed") r.doneAt = state.stamp()
}

private val V3_ACTIONS = buildMap<String, (Ctx, Req, JsonObject) -> Unit> {
    put("accept") { c, r, _ -> c.transition(r, setOf("new"), "accepted", c.handles(r, "requests.take")) }
    put("reject") { c, r, _ -> c.transition(r, setOf("new", "accepted"), "rejected", c.can(r.org, "requests.reject")) }
    put("work") { c, r, _ -> c.transition(r, setOf("accepted", "new"), "in_progress", c.handles(r, "requests.take")) }
    put("pause") { c, r, _ -> c.transition(r, setOf("in_progress"), "paused", c.handles(r, "requests.take")) }
    put("resume") { c, r, _ -> c.transition(r, setOf("paused"), "in_progress", c.handles(r, "requests.take")) }
    put("complete") { c, r, _ -> c.transition(r, setOf("in_progress"), "completed", c.handles(r, "requests.take")) }
    put("submit_done") { c, r, _ -> c.transition(r, setOf("in_progress"), "done_pending", c.handles(r, "requests.take")) }
    put("confirm_done") { c, r, _ -> c.transition(r, setOf("done_pending"), "completed", r.senderId == c.me.id || c.can(r.org, "requests.close")) }
    put("reject_done") { c, r, _ -> c.transition(r, setOf("done_pending"), "in_progress", r.senderId == c.me.id || c.can(r.org, "requests.close")) }
    put("close") { c, r, _ -> c.transition(r, setOf("completed"), "closed", r.senderId == c.me.id || c.can(r.org, "requests.close")) }
    put("reopen") { c, r, _ -> c.transition(r, setOf("completed", "closed"), "in_progress", r.senderId == c.me.id || c.can(r.org, "requests.reopen")) }
    put("withdraw") { c, r, _ -> c.transition(r, setOf("new", "accepted"), "withdrawn", r.senderId == c.me.id) }
    put("resubmit") { c, r, _ -> c.transition(r, setOf("rejected", "withdrawn"), "new", r.senderId == c.me.id); r.attempt++ }
    put("subscribe") { c, r, _ -> r.subscribers += c.me.id }
    put("unsubscribe") { c, r, _ -> r.subscribers -= c.me.id }
    put("assign_executor") { c, r, p ->
        if (!c.can(r.org, "requests.assign_executor")) throw ApiError("FORBIDDEN")
        p.strings("user_ids").forEach { if (it !in r.org.members) throw ApiError("USER_NOT_IN_ORG"); r.executors[it] = "executor" }
    }
    put("unassign_executor") { c, r, _ -> if (!c.can(r.org, "requests.assign_executor")) throw ApiError("FORBIDDEN"); r.executors.clear() }
    put("assign_department") { c, r, p ->
        if (!c.can(r.org, "requests.delegate")) throw ApiError("FORBIDDEN")
        r.ownerDeptId = p.str("department_id")?.also { if (c.biz.depts[it]?.org != r.org) throw ApiError("DEPT_NOT_FOUND") }
    }
}

private fun Ctx.delegationJson(d: Delegation) = obj(
    "id" to d.id, "request_id" to d.req.id, "from_user_id" to d.fromUserId, "from_dept_id" to d.fromDeptId,
    "to_user_id" to d.toUserId, "to_dept_id" to d.toDeptId, "delegation_kind" to d.kind,
    "inter_department" to (d.kind == "delegate" && d.fromDeptId != null && d.toDeptId != d.fromDeptId),
    "note" to d.note, "decision" to d.decision, "decided_at" to d.decidedAt, "decision_note" to d.decisionNote,
    "created_at" to d.createdAt,
)

private fun Ctx.delegate(p: JsonObject, confirmed: Boolean): JsonObject {
    val r = visibleReq(p)
    if (!handles(r, "requests.delegate")) throw ApiError("FORBIDDEN")
    val dept = dept(p, "department_id")
    if (dept.org != r.org) throw ApiError("DEPT_NOT_FOUND")
    val toUser = p.str("to_user_id")?.also { if (it !in r.org.members) throw ApiError("USER_NOT_IN_ORG") }
    // Кольцо: заявка уже побывала у этого получателя — нужен явный повтор.
    if (!confirmed && r.delegations.any { it.fromDeptId == dept.id && (toUser == null || it.fromUserId == toUser) }) {
        return obj("requires_confirm" to true)
    }
    val d = Delegation(biz.id(), r, me.id, r.ownerDeptId, toUser, dept.id, "delegate", p.str("note"), state.stamp())
    r.delegations += d
    r.ownerDeptId = dept.id
    r.ownerUserId = toUser
    return obj("requires_confirm" to false, "item" to delegationJson(d))
}

private fun percentile(values: List<Long>, q: Double) =
    if (values.isEmpty()) 0L else values.sorted()[((values.size - 1) * q).toInt()]

private fun Ctx.minutesToDone(r: Req) = r.doneAt?.let { Duration.between(Instant.parse(r.createdAt), Instant.parse(it)).toMinutes() }

private fun Req.done() = status == "completed" || status == "closed"
private fun Req.overdue(now: String) = etaAt != null && !done() && etaAt!! < now

private fun Ctx.analytics(org: Org, view: String): JsonObject {
    val reqs = biz.requests.values.filter { it.org == org }
    val now = state.stamp()
    fun counts(group: List<Req>) = obj("total" to group.size, "done" to group.count { it.done() }, "overdue" to group.count { it.overdue(now) })
    return when (view) {
        "summary" -> {
            val minutes = reqs.mapNotNull { minutesToDone(it) }
            val done = reqs.count { it.done() }
            obj("summary" to counts(reqs) + obj(
                "done_pct" to if (reqs.isEmpty()) 0 else done * 100 / reqs.size,
                "avg_minutes" to if (minutes.isEmpty()) 0 else minutes.sum() / minutes.size,
                "p50_minutes" to percentile(minutes, 0.5), "p90_minutes" to percentile(minutes, 0.9),
                "by_status" to reqs.groupingBy { it.status }.eachCount(),
            ))
        }
        "by_department" -> obj("items" to reqs.groupBy { it.ownerDeptId }.map { (id, g) ->
            obj("dept_name" to (biz.depts[id]?.name ?: "Без отдела")) + counts(g)
        })
        "by_employee" -> obj("items" to reqs.flatMap { r -> r.executors.keys.map { it to r } }.groupBy({ it.first }, { it.second })
            .map { (uid, g) -> obj("user_name" to name(uid), "assigned" to g.size, "done" to g.count { it.done() }, "overdue" to g.count { it.overdue(now) }) })
        "by_category" -> obj("items" to reqs.flatMap { r -> r.categoryIds.map { it to r } }.groupBy({ it.first }, { it.second })
            .map { (cid, g) -> obj("category_name" to biz.categories[cid]?.name) + counts(g) })
        "timeline" -> obj("items" to reqs.groupBy { it.createdAt.take(10) }.toSortedMap().map { (date, g) ->
            obj("date" to date, "created" to g.size, "done" to g.count { it.done() }, "auto_closed" to 0)
        })
        else -> throw ApiError("UNKNOWN_VIEW")
    }
}

/** A one-page PDF with the given lines of plain ASCII-safe text (Cyrillic is transliterated away). */
private fun pdf(lines: List<String>): ByteArray {
    val text = lines.joinToString("\n") { l ->
        "(" + l.map { if (it.code < 128) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj T*"
    }
    val stream = "BT /F1 11 Tf 14 TL 50 790 Td\n$text\nET"
    val objs = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val sb = StringBuilder("%PDF-1.4\n")
    val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = sb.length
    sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
    sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sb.toString().toByteArray(Charsets.ISO_8859_1)
}

/** Государственные праздники РФ (ст. 112 ТК): 1–8 января, 23 февраля, 8 марта, 1 и 9 мая, 12 июня, 4 ноября. */
private val RF_HOLIDAYS = (1..6).map { "01-0$it" to "Новогодние каникулы" } + listOf(
    "01-07" to "Рождество Христово", "01-08" to "Новогодние каникулы", "02-23" to "День защитника Отечества",
    "03-08" to "Международный женский день", "05-01" to "Праздник Весны и Труда", "05-09" to "День Победы",
    "06-12" to "День России", "11-04" to "День народного единства",
)

private fun Ctx.calendarJson(org: Org) = org.calendar + obj("holidays" to biz.holidays.values.filter { it.first == org }.map { it.second })

private fun minute(p: JsonObject, key: String) = p.int(key)?.also { if (it !in 0..1440) throw ApiError("INVALID_HOURS") }

private fun Ctx.applyForVacancy(p: JsonObject): JsonObject {
    val v = biz.vacancies[p.need("vacancy_id")] ?: throw ApiError("VACANCY_NOT_FOUND")
    val org = biz.orgs[v.str("org_id")]!!
    if (me.id in org.blacklist) throw ApiError("USER_BLOCKED")
    if (biz.applications.values.any { it.str("vacancy_id") == v.str("id") && it.str("user_id") == me.id }) throw ApiError("ALREADY_APPLIED")
    val a = obj(
        "id" to biz.id(), "vacancy_id" to v.str("id"), "org_id" to org.id, "user_id" to me.id, "vacancy_title" to v.str("title"),
        "applicant_name" to me.displayName, "cover_letter" to p.str("cover_letter"), "resume_id" to p.str("resume_id"),
        "status" to "new", "created_at" to state.stamp(),
    )
    biz.applications[a.str("id")!!] = a
    return obj("id" to a.str("id"))
}

private fun Ctx.moderate(p: JsonObject): JsonObject {
    val org = org(p)
    org.hidden = when (p.need("action")) {
        "hide" -> true
        "show", "unhide" -> false
        else -> throw ApiError("INVALID_ACTION")
    }
    return obj("hidden" to org.hidden)
}

private operator fun JsonObject.plus(other: JsonObject) = JsonObject((this as Map<String, JsonElement>) + other)

private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + pairs.associate { it.first to json(it.second) })

internal val businessHandlers: Map<String, Handler> = mapOf<String, Handler>(
    // ── Организации ──
    "get_my_organizations" to { ctx, _ ->
        obj("organizations" to ctx.biz.orgs.values.filter { ctx.me.id in it.members }.map {
            it.json() + obj("my_role" to it.members[ctx.me.id]!!.role)
        })
    },
    "create_organization" to { ctx, p -> obj("id" to ctx.createOrg(p).id) },
    "get_org_settings" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        obj("organization" to org.json(), "subsidiaries" to ctx.biz.orgs.values.filter { it.parentId == org.id }.map { it.json() })
    },
    "update_org_settings" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "org_settings.manage") }
        org.name = p.need("name").trim()
        org.setDetails(p)
        obj()
    },
    "get_all_organizations" to { ctx, _ -> obj("organizations" to ctx.biz.orgs.values.map { it.json() }) },
    "moderate_organization" to { ctx, p -> ctx.moderate(p) },
    "moderate_org" to { ctx, p -> ctx.moderate(p) },
    "search_organizations" to { ctx, p ->
        val q = p.str("query").orEmpty().lowercase()
        val city = p.str("city")?.lowercase()
        obj("organizations" to ctx.biz.orgs.values.filter {
            !it.hidden && q in it.name.lowercase() && (city == null || it.city?.lowercase() == city)
        }.map { it.json() })
    },
    // ── Сотрудники, приглашения, справочник, чёрный список ──
    "get_org_directory" to { ctx, p -> val org = ctx.org(p).also { ctx.reader(it) }; obj("entries" to ctx.directory(org)) },
    "search_directory" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        val q = p.need("query").lowercase()
        obj("entries" to ctx.directory(org).filter { e ->
            listOf("full_name", "position", "department", "email").any { q in e.str(it).orEmpty().lowercase() }
        })
    },
    "get_org_members" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        obj("members" to org.members.keys.map { obj("user_id" to it, "display_name" to ctx.name(it)) })
    },
    "add_org_member" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "employees.invite") }
        val user = ctx.state.user(p.need("user_id"))
        ctx.join(org, user.id, p.str("role")?.takeIf { it != "owner" } ?: "member", p)
        obj()
    },
    "fire_member" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "employees.fire") }
        val m = org.members[p.need("user_id")] ?: throw ApiError("NOT_MEMBER")
        if (m.role == "owner") throw ApiError("CANNOT_FIRE_OWNER")
        org.members -= m.userId
        ctx.biz.depts.values.filter { it.org == org }.forEach { it.employees -= m.userId }
        obj()
    },
    "send_invite" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "employees.invite") }
        val user = ctx.state.user(p.need("user_id"))
        if (user.id in org.blacklist) throw ApiError("USER_BLOCKED")
        if (user.id in org.members) throw ApiError("ALREADY_MEMBER")
        val inv = Invite(ctx.biz.id(), org, ctx.me.id, user.id, p, ctx.state.stamp())
        ctx.biz.invites[inv.id] = inv
        ctx.emit(listOf(user.id), "org_invite", obj("invite_id" to inv.id, "org_name" to org.name))
        obj("invite_id" to inv.id)
    },
    "get_org_invites" to { ctx, _ ->
        val all = ctx.biz.invites.values
        obj(
            "incoming" to all.filter { it.userId == ctx.me.id && it.status == "pending" }.map {
                obj("invite_id" to it.id, "org_name" to it.org.name, "inviter_name" to ctx.name(it.inviterId),
                    "position" to it.fields.str("position"), "department" to it.fields.str("department"), "created_at" to it.createdAt)
            },
            "outgoing" to all.filter { it.inviterId == ctx.me.id }.map {
                obj("invite_id" to it.id, "org_id" to it.org.id, "org_name" to it.org.name, "target_name" to ctx.name(it.userId),
                    "position" to it.fields.str("position"), "status" to it.status, "created_at" to it.createdAt)
            },
        )
    },
    "respond_org_invite" to { ctx, p ->
        val inv = ctx.biz.invites[p.need("invite_id")]?.takeIf { it.userId == ctx.me.id } ?: throw ApiError("INVITE_NOT_FOUND")
        if (inv.status != "pending") throw ApiError("INVITE_ANSWERED")
        if (p.bool("accept") == true) ctx.join(inv.org, ctx.me.id, "member", inv.fields)
        inv.status = if (p.bool("accept") == true) "accepted" else "declined"
        obj()
    },
    "get_org_blacklist" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "org_blacklist.manage") }
        obj("blacklist" to org.blacklist.map { (uid, v) ->
            obj("user_id" to uid, "display_name" to ctx.name(uid), "reason" to v.first, "blocked_at" to v.second)
        })
    },
    "block_org_user" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "org_blacklist.manage") }
        val user = ctx.state.user(p.need("user_id"))
        if (org.members[user.id]?.role == "owner") throw ApiError("CANNOT_BLOCK_OWNER")
        org.blacklist[user.id] = p.str("reason").orEmpty() to ctx.state.stamp()
        obj()
    },
    "unblock_org_user" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "org_blacklist.manage") }
        if (org.blacklist.remove(p.need("user_id")) == null) throw ApiError("NOT_BLOCKED")
        obj()
    },
    "get_announcements" to { ctx, p -> val org = ctx.org(p).also { ctx.reader(it) }; obj("announcements" to org.announcements.reversed()) },
    // ── Задачи, вакансии, отклики, резюме ──
    "get_org_tasks" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        obj("tasks" to ctx.biz.tasks.values.filter { it.str("org_id") == org.id }.reversed())
    },
    "create_task" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        val t = obj(
            "id" to ctx.biz.id(), "org_id" to org.id, "title" to p.need("title").trim(), "description" to p.str("description"),
            "assignee" to p.str("assignee"), "deadline" to p.str("deadline"), "reward" to p.str("reward"),
            "status" to "Новая", "priority" to "normal", "creator_name" to ctx.me.displayName, "created_at" to ctx.state.stamp(),
        )
        ctx.biz.tasks[t.str("id")!!] = t
        obj("id" to t.str("id"))
    },
    "change_task_status" to { ctx, p ->
        val t = ctx.biz.tasks[p.need("task_id")] ?: throw ApiError("TASK_NOT_FOUND")
        ctx.reader(ctx.biz.orgs[t.str("org_id")]!!)
        ctx.biz.tasks[t.str("id")!!] = t.with("status" to p.need("status"))
        obj()
    },
    "delete_task" to { ctx, p ->
        val t = ctx.biz.tasks[p.need("task_id")] ?: throw ApiError("TASK_NOT_FOUND")
        ctx.require(ctx.biz.orgs[t.str("org_id")]!!, "tasks.manage")
        ctx.biz.tasks -= t.str("id")!!
        obj()
    },
    "get_vacancies" to { ctx, p ->
        val orgId = p.str("org_id")
        obj("vacancies" to ctx.biz.vacancies.values.filter {
            if (orgId != null) it.str("org_id") == orgId else ctx.biz.orgs[it.str("org_id")]?.hidden == false
        }.map { it.with("org_name" to ctx.biz.orgs[it.str("org_id")]?.name) })
    },
    "create_vacancy" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "vacancies.manage") }
        val v = obj(
            "id" to ctx.biz.id(), "org_id" to org.id, "title" to p.need("title").trim(), "description" to p.str("description"),
            "department" to p.str("department"), "employment_type" to p.str("employment_type"),
            "requirements" to p.str("requirements"), "salary_range" to p.str("salary_range"),
        )
        ctx.biz.vacancies[v.str("id")!!] = v
        obj("id" to v.str("id"))
    },
    "apply_for_vacancy" to { ctx, p -> ctx.applyForVacancy(p) },
    "apply_vacancy" to { ctx, p -> ctx.applyForVacancy(p) },
    "get_applications" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "vacancies.manage") }
        obj("applications" to ctx.biz.applications.values.filter { it.str("org_id") == org.id })
    },
    "update_application_status" to { ctx, p ->
        val a = ctx.biz.applications[p.need("application_id")] ?: throw ApiError("APPLICATION_NOT_FOUND")
        ctx.require(ctx.biz.orgs[a.str("org_id")]!!, "vacancies.manage")
        val status = p.need("status").takeIf { it in setOf("new", "accepted", "rejected") } ?: throw ApiError("INVALID_STATUS")
        ctx.biz.applications[a.str("id")!!] = a.with("status" to status)
        obj()
    },
    "create_resume" to { ctx, p ->
        val r = obj(
            "id" to ctx.biz.id(), "title" to p.need("title").trim(), "experience" to p.str("experience"), "skills" to p.str("skills"),
            "education" to p.str("education"), "portfolio_url" to p.str("portfolio_url"), "salary_expectation" to p.str("salary_expectation"),
        )
        ctx.biz.resumes[r.str("id")!!] = ctx.me.id to r
        obj("id" to r.str("id"))
    },
    "get_resumes" to { ctx, _ -> obj("resumes" to ctx.biz.resumes.values.filter { it.first == ctx.me.id }.map { it.second }) },
    "delete_resume" to { ctx, p ->
        val id = p.need("resume_id")
        if (ctx.biz.resumes[id]?.first != ctx.me.id) throw ApiError("RESUME_NOT_FOUND")
        ctx.biz.resumes -= id
        obj()
    },
    // ── Отделы ──
    "dept_list" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        obj("departments" to ctx.biz.depts.values.filter { it.org == org }.map { ctx.deptJson(it) })
    },
    "dept_create" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "departments.manage") }
        val name = p.str("name")?.trim().orEmpty().ifEmpty { throw ApiError("DEPT_NAME_EMPTY") }
        val parent = p.str("parent_id")?.takeIf { it.isNotEmpty() }?.let { ctx.biz.depts[it] ?: throw ApiError("DEPT_NOT_FOUND") }
        if (parent != null && parent.org != org) throw ApiError("DEPT_PARENT_FOREIGN")
        generateSequence(parent) { ctx.biz.depts[it.parentId] }.count().let { if (it >= 8) throw ApiError("DEPT_TOO_DEEP") }
        val d = Dept(ctx.biz.id(), org, parent?.id, name, p.str("description").orEmpty(), ctx.biz.depts.size)
        ctx.biz.depts[d.id] = d
        obj("id" to d.id)
    },
    "dept_update" to { ctx, p ->
        val d = ctx.dept(p).also { ctx.require(it.org, "departments.manage") }
        p.str("name")?.let { d.name = it.trim().ifEmpty { throw ApiError("DEPT_NAME_EMPTY") } }
        if ("parent_id" in p) {
            val parent = (p["parent_id"] as? JsonPrimitive)?.contentOrNull?.let { ctx.biz.depts[it] ?: throw ApiError("DEPT_NOT_FOUND") }
            if (parent != null && parent.org != d.org) throw ApiError("DEPT_PARENT_FOREIGN")
            if (generateSequence(parent) { ctx.biz.depts[it.parentId] }.any { it == d }) throw ApiError("DEPT_CYCLE")
            d.parentId = parent?.id
        }
        obj()
    },
    "dept_archive" to { ctx, p -> ctx.dept(p).also { ctx.require(it.org, "departments.manage") }.archived = true; obj() },
    "dept_delete" to { ctx, p ->
        val d = ctx.dept(p).also { ctx.require(it.org, "departments.manage") }
        if (ctx.biz.depts.values.any { it.parentId == d.id }) throw ApiError("DEPT_HAS_CHILDREN")
        p.str("reassign_to")?.let { ctx.biz.depts[it] ?: throw ApiError("DEPT_NOT_FOUND") }?.let { target ->
            if (target.org != d.org) throw ApiError("DEPT_REASSIGN_FOREIGN")
            d.employees.keys.forEach { target.employees.putIfAbsent(it, false) }
        }
        ctx.biz.depts -= d.id
        obj()
    },
    "dept_add_employee" to { ctx, p ->
        val d = ctx.dept(p).also { ctx.require(it.org, "departments.manage") }
        val uid = p.need("user_id").also { if (it !in d.org.members) throw ApiError("DEPT_USER_NOT_IN_ORG") }
        d.employees[uid] = p.bool("is_head") ?: false
        d.positions[uid] = p.str("position").orEmpty()
        obj()
    },
    "dept_remove_employee" to { ctx, p ->
        val d = ctx.dept(p).also { ctx.require(it.org, "departments.manage") }
        d.employees.remove(p.need("user_id")) ?: throw ApiError("DEPT_EMPLOYEE_NOT_FOUND")
        obj()
    },
    "dept_set_head" to { ctx, p ->
        val d = ctx.dept(p).also { ctx.require(it.org, "departments.manage") }
        val uid = p.need("user_id").also { if (it !in d.employees) throw ApiError("DEPT_EMPLOYEE_NOT_FOUND") }
        d.employees[uid] = p.bool("is_head") ?: false
        obj()
    },
    "dept_move_employee" to { ctx, p ->
        val from = ctx.dept(p, "from_id").also { ctx.require(it.org, "departments.manage") }
        val to = ctx.dept(p, "to_id").also { if (it.org != from.org) throw ApiError("DEPT_PARENT_FOREIGN") }
        val head = from.employees.remove(p.need("user_id")) ?: throw ApiError("DEPT_EMPLOYEE_NOT_FOUND")
        to.employees[p.need("user_id")] = head && p.bool("keep_head") == true
        obj()
    },
    // ── Роли и права ──
    "roles_list" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        obj("roles" to ctx.biz.roles.values.filter { it.org == org }.map { ctx.roleJson(it) })
    },
    "roles_permissions_catalog" to { _, _ ->
        obj("catalog" to CATALOG.map { (k, d) -> obj("key" to k, "group" to k.substringBefore('.'), "description" to d) })
    },
    "permissions_my" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        val perms = if (org.members[ctx.me.id]?.role in MANAGERS) CATALOG.keys.associateWith { "org" } else ctx.perms(org, ctx.me.id)
        val source = org.members[ctx.me.id]?.roleIds?.firstOrNull()
        obj("permissions" to perms.map { (k, s) -> obj("key" to k, "scope" to s, "source_role_id" to source) })
    },
    "permissions_has" to { ctx, p -> obj("has" to ctx.can(ctx.org(p), p.need("permission"))) },
    "roles_get" to { ctx, p ->
        val r = ctx.role(p).also { ctx.reader(it.org) }
        obj("role" to ctx.roleJson(r) + obj("permissions" to r.perms.map { (k, s) -> obj("key" to k, "scope" to s) }))
    },
    "roles_create" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "roles.manage") }
        val name = p.str("name")?.trim().orEmpty().ifEmpty { throw ApiError("ROLE_NAME_EMPTY") }
        val r = OrgRole(ctx.biz.id(), org, name, p.str("description").orEmpty(), null, false)
        r.perms = permsOf(p)
        ctx.setParentRole(r, p.str("parent_role_id"))
        ctx.biz.roles[r.id] = r
        obj("id" to r.id)
    },
    "roles_update" to { ctx, p ->
        val r = ctx.role(p).also { ctx.require(it.org, "roles.manage") }
        val name = p.str("name")?.trim()
        val parentChanged = "parent_role_id" in p && (p["parent_role_id"] as? JsonPrimitive)?.contentOrNull != r.parentId
        if (r.isSystem && ((name != null && name != r.name) || parentChanged)) throw ApiError("ROLE_SYSTEM_READONLY")
        if (name != null) r.name = name.ifEmpty { throw ApiError("ROLE_NAME_EMPTY") }
        p.str("description")?.let { r.description = it }
        if (parentChanged) ctx.setParentRole(r, (p["parent_role_id"] as? JsonPrimitive)?.contentOrNull)
        if (p["permissions"] is JsonArray) r.perms = permsOf(p)
        obj()
    },
    "roles_delete" to { ctx, p ->
        val r = ctx.role(p).also { ctx.require(it.org, "roles.manage") }
        if (r.isSystem) throw ApiError("ROLE_SYSTEM")
        val target = ctx.biz.roles[p.need("reassign_to")]?.takeIf { it.org == r.org && it != r } ?: throw ApiError("ROLE_NOT_FOUND")
        r.org.members.values.filter { r.id in it.roleIds }.forEach { it.roleIds -= r.id; it.roleIds += target.id }
        ctx.biz.roles.values.filter { it.parentId == r.id }.forEach { it.parentId = r.parentId }
        ctx.biz.roles -= r.id
        obj()
    },
    "roles_assign" to { ctx, p ->
        val r = ctx.role(p).also { ctx.require(it.org, "roles.manage") }
        val m = r.org.members[p.need("user_id")] ?: throw ApiError("ROLE_USER_NOT_IN_ORG")
        m.roleIds += r.id
        obj()
    },
    "roles_unassign" to { ctx, p ->
        val r = ctx.role(p).also { ctx.require(it.org, "roles.manage") }
        val m = r.org.members[p.need("user_id")] ?: throw ApiError("ROLE_USER_NOT_IN_ORG")
        if (m.role == "owner" && r.isSystem && r.name == "Владелец") throw ApiError("ROLE_OWNER_CANNOT_UNASSIGN")
        m.roleIds -= r.id
        obj()
    },
    // ── Рабочий календарь ──
    "work_calendar_get" to { ctx, p -> val org = ctx.org(p).also { ctx.reader(it) }; ctx.calendarJson(org) },
    "work_calendar_set" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "work_calendar.manage") }
        val start = minute(p, "work_start_minute") ?: throw ApiError("INVALID_HOURS")
        val end = minute(p, "work_end_minute") ?: throw ApiError("INVALID_HOURS")
        if (end <= start) throw ApiError("INVALID_HOURS")
        val ls = p.int("lunch_start_minute")
        val le = p.int("lunch_end_minute")
        if ((ls == null) != (le == null) || (ls != null && (ls < start || le!! > end || le <= ls))) throw ApiError("INVALID_LUNCH")
        val tz = p.need("timezone")
        try { ZoneId.of(tz) } catch (e: DateTimeException) { throw ApiError("INVALID_TIMEZONE") }
        val mask = p.int("workdays_mask")?.takeIf { it in 0..0xFE && it and 1 == 0 } ?: throw ApiError("INVALID_WORKDAYS")
        org.calendar = obj(
            "enabled" to (p.bool("enabled") ?: false), "timezone" to tz, "workdays_mask" to mask, "work_start_minute" to start,
            "work_end_minute" to end, "lunch_start_minute" to ls, "lunch_end_minute" to le,
        )
        obj()
    },
    "work_calendar_add_holiday" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "work_calendar.manage") }
        val date = try { LocalDate.parse(p.need("date")).toString() } catch (e: DateTimeException) { throw ApiError("INVALID_DATE") }
        val id = ctx.biz.id()
        ctx.biz.holidays[id] = org to obj("id" to id, "date" to date, "name" to p.str("name").orEmpty(), "is_workday" to (p.bool("is_workday") ?: false))
        obj("id" to id)
    },
    "work_calendar_remove_holiday" to { ctx, p ->
        val (org, _) = ctx.biz.holidays[p.need("holiday_id")] ?: throw ApiError("HOLIDAY_NOT_FOUND")
        ctx.require(org, "work_calendar.manage")
        ctx.biz.holidays -= p.need("holiday_id")
        obj()
    },
    "work_calendar_import_year" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "work_calendar.manage") }
        val year = p.int("year")?.takeIf { it in 2000..2100 } ?: throw ApiError("YEAR_NOT_AVAILABLE")
        val have = ctx.biz.holidays.values.filter { it.first == org }.map { it.second.str("date") }.toSet()
        val added = RF_HOLIDAYS.map { (md, name) -> "$year-$md" to name }.filter { it.first !in have }
        added.forEach { (date, name) ->
            val id = ctx.biz.id()
            ctx.biz.holidays[id] = org to obj("id" to id, "date" to date, "name" to name, "is_workday" to false)
        }
        obj("added" to added.size)
    },
    // ── Заявки: прежний список ──
    "get_requests" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        obj("requests" to ctx.biz.requests.values.filter { it.org == org && ctx.sees(it) }.map { r ->
            obj(
                "id" to r.id, "title" to r.subject, "description" to r.message, "priority" to r.priority,
                "status" to when (r.status) {
                    "new" -> "new"
                    "completed", "closed" -> "resolved"
                    "rejected", "withdrawn" -> "rejected"
                    else -> "in_progress"
                },
                "category" to r.categoryIds.firstOrNull()?.let { ctx.biz.categories[it]?.name }, "creator_name" to ctx.name(r.senderId),
                "created_at" to r.createdAt,
            )
        })
    },
    "update_request_status" to { ctx, p ->
        val r = ctx.visibleReq(p)
        if (!ctx.handles(r, "requests.take")) throw ApiError("FORBIDDEN")
        r.status = mapOf("new" to "new", "in_progress" to "in_progress", "resolved" to "completed", "rejected" to "rejected")[p.need("status")]
            ?: throw ApiError("INVALID_STATUS")
        if (r.status == "completed") r.doneAt = ctx.state.stamp()
        obj()
    },
    // ── Заявки v3 ──
    "req_v3_create" to { ctx, p ->
        val org = ctx.org(p)
        if (ctx.me.id !in org.members) throw ApiError("FORBIDDEN")
        val subject = p.str("subject")?.trim().orEmpty().ifEmpty { throw ApiError("SUBJECT_EMPTY") }
        val cats = p.strings("category_ids").map { id -> ctx.biz.categories[id]?.takeIf { it.org == org } ?: throw ApiError("CATEGORY_NOT_FOUND") }
            .ifEmpty { ctx.biz.categories.values.filter { it.org == org && it.fallback } }
        val r = Req(ctx.biz.id(), org, ctx.me.id, subject, p.str("message").orEmpty(), cats.map { it.id }, ctx.state.stamp())
        r.ownerDeptId = p.str("proposed_department_id")?.also { if (ctx.biz.depts[it]?.org != org) throw ApiError("DEPT_NOT_FOUND") }
        p.str("proposed_executor_id")?.let { if (it in org.members) r.executors[it] = "executor" }
        cats.flatMap { it.templateIds }.firstNotNullOfOrNull { ctx.biz.templates[it]?.takeIf { t -> !t.archived } }?.let { t ->
            r.etaAt = iso(Instant.parse(r.createdAt).plusSeconds(60L * (t.fields.int("completion_minutes") ?: 0)))
        }
        ctx.biz.requests[r.id] = r
        obj("id" to r.id)
    },
    "req_v3_list" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        val role = p.str("role")
        obj("items" to ctx.biz.requests.values.filter {
            it.org == org && ctx.sees(it) && when (role) {
                "sender" -> it.senderId == ctx.me.id
                "executor" -> ctx.me.id in it.executors
                else -> true
            }
        }.reversed().map { ctx.reqItem(it) })
    },
    "req_v3_get" to { ctx, p ->
        val r = ctx.visibleReq(p)
        val org = r.org
        ctx.reqItem(r) + obj(
            "executors" to r.executors.map { (u, role) -> obj("user_id" to u, "role" to role) },
            "categories" to r.categoryIds.mapNotNull { ctx.biz.categories[it] }.map { ctx.categoryJson(it) },
            "my_perm" to obj(
                "can_hide_participants" to (org.members[ctx.me.id]?.role in MANAGERS), "can_assign" to ctx.can(org, "requests.assign_executor"),
                "can_close" to ctx.can(org, "requests.close"), "can_reject" to ctx.can(org, "requests.reject"),
                "can_delegate" to ctx.handles(r, "requests.delegate"), "is_sender" to (r.senderId == ctx.me.id),
                "is_executor" to (ctx.me.id in r.executors),
            ),
            "current_owner_user_id" to r.ownerUserId, "current_owner_dept_id" to r.ownerDeptId,
        )
    },
    "req_chat_list" to { ctx, p ->
        val r = ctx.visibleReq(p)
        obj("messages" to r.messages.takeLast(p.int("limit") ?: 50))
    },
    "req_chat_mark_read" to { ctx, p -> ctx.visibleReq(p); obj() },
    "req_chat_send" to { ctx, p ->
        val r = ctx.visibleReq(p)
        if (ctx.me.id !in r.org.members) throw ApiError("FORBIDDEN")
        obj("message" to ctx.chatPost(r, p.str("content")?.takeIf { it.isNotBlank() } ?: throw ApiError("EMPTY_MESSAGE")))
    },
    "req_chat_send_file" to { ctx, p ->
        val r = ctx.visibleReq(p)
        if (ctx.me.id !in r.org.members) throw ApiError("FORBIDDEN")
        val bytes = Base64.getDecoder().decode(p.need("data"))
        val m = ctx.chatPost(r, p.need("file_name") + " (${bytes.size} Б)", kind = "file")
        obj("content" to m.str("content"))
    },
    "req_cat_list" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        obj("items" to ctx.biz.categories.values.filter { it.org == org && (!it.archived || p.bool("include_archived") == true) }
            .map { ctx.categoryJson(it) })
    },
    "req_cat_create" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "requests.manage_categories") }
        val c = Category(ctx.biz.id(), org, p.need("name").trim(), p.str("parent_id"), p.str("color") ?: "#888888", false)
        ctx.biz.categories[c.id] = c
        obj("id" to c.id)
    },
    "req_cat_archive" to { ctx, p ->
        val c = ctx.category(p).also { ctx.require(it.org, "requests.manage_categories") }
        if (c.fallback) throw ApiError("CATEGORY_FALLBACK")
        c.archived = true
        obj()
    },
    "req_cat_delete" to { ctx, p ->
        val c = ctx.category(p).also { ctx.require(it.org, "requests.manage_categories") }
        if (c.fallback) throw ApiError("CATEGORY_FALLBACK")
        if (ctx.biz.requests.values.any { c.id in it.categoryIds }) throw ApiError("CATEGORY_IN_USE")
        ctx.biz.categories -= c.id
        obj()
    },
    "req_cat_visibility_set" to { ctx, p ->
        val c = ctx.category(p).also { ctx.require(it.org, "requests.manage_categories") }
        c.visibility = p.need("mode")
        c.roleIds = p.strings("role_ids")
        c.deptIds = p.strings("department_ids")
        obj()
    },
    "req_hide_add" to { ctx, p ->
        val r = ctx.visibleReq(p)
        if (r.org.members[ctx.me.id]?.role !in MANAGERS) throw ApiError("FORBIDDEN")
        val user = p.str("user_id")?.also { if (it !in r.org.members) throw ApiError("USER_NOT_IN_ORG") }
        val dept = p.str("department_id")?.also { if (ctx.biz.depts[it]?.org != r.org) throw ApiError("DEPT_NOT_FOUND") }
        if (user == null && dept == null) throw ApiError("MISSING_TARGET")
        if (user == r.senderId) throw ApiError("CANNOT_HIDE_SENDER")
        val id = ctx.biz.id()
        r.hidden[id] = user to dept
        obj("id" to id)
    },
    "req_hide_list" to { ctx, p ->
        val r = ctx.visibleReq(p)
        obj("items" to r.hidden.map { (id, v) ->
            obj("id" to id, "user_id" to v.first, "user_name" to ctx.name(v.first), "department_id" to v.second,
                "department_name" to ctx.biz.depts[v.second]?.name)
        })
    },
    "req_hide_remove" to { ctx, p ->
        val r = ctx.visibleReq(p)
        if (r.org.members[ctx.me.id]?.role !in MANAGERS) throw ApiError("FORBIDDEN")
        r.hidden.remove(p.need("exclusion_id")) ?: throw ApiError("EXCLUSION_NOT_FOUND")
        obj()
    },
    "req_delegate" to { ctx, p -> ctx.delegate(p, confirmed = false) },
    "req_delegate_confirm" to { ctx, p -> ctx.delegate(p, confirmed = true) },
    "req_delegate_history" to { ctx, p -> obj("items" to ctx.visibleReq(p).delegations.map { ctx.delegationJson(it) }) },
    "req_delegate_decision" to { ctx, p ->
        val d = ctx.biz.requests.values.flatMap { it.delegations }.find { it.id == p.str("item_id") } ?: throw ApiError("DELEGATION_NOT_FOUND")
        if (!ctx.sees(d.req) || d.decision != "pending") throw ApiError("FORBIDDEN")
        d.decision = if (p.need("decision") == "return") "returned" else "accepted"
        d.decidedAt = ctx.state.stamp()
        d.decisionNote = p.str("reason")
        if (d.decision == "returned") {
            d.req.ownerDeptId = d.fromDeptId
            d.req.ownerUserId = d.fromUserId
        }
        obj()
    },
    "req_assign_executor" to { ctx, p ->
        val r = ctx.visibleReq(p)
        if (!ctx.can(r.org, "requests.assign_executor")) throw ApiError("FORBIDDEN")
        val role = p.str("role")?.takeIf { it == "observer" } ?: "executor"
        p.strings("user_ids").forEach { uid ->
            if (uid !in r.org.members) throw ApiError("USER_NOT_IN_ORG")
            r.executors[uid] = role
            r.delegations += Delegation(ctx.biz.id(), r, ctx.me.id, r.ownerDeptId, uid, r.ownerDeptId, "assign", null, ctx.state.stamp())
        }
        obj()
    },
    "req_extension_create" to { ctx, p ->
        val r = ctx.visibleReq(p)
        if (ctx.me.id !in r.executors) throw ApiError("FORBIDDEN")
        val minutes = p.int("extra_minutes")?.takeIf { it > 0 } ?: throw ApiError("INVALID_MINUTES")
        val id = ctx.biz.id()
        r.extensions += obj("id" to id, "requested_by" to ctx.me.id, "extension_minutes" to minutes, "reason" to p.str("reason").orEmpty(),
            "status" to "pending", "created_at" to ctx.state.stamp())
        obj("id" to id)
    },
    "req_timer_templates_list" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        obj("items" to ctx.biz.templates.values.filter { it.org == org && (!it.archived || p.bool("include_archived") == true) }.map { t ->
            t.fields + obj("id" to t.id, "is_archived" to t.archived, "used_by_categories" to ctx.biz.categories.values
                .filter { t.id in it.templateIds }.map { obj("category_id" to it.id, "category_name" to it.name) })
        })
    },
    "req_timer_template_create" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "requests.manage_timers") }
        val t = TimerTpl(ctx.biz.id(), org, timerFields(p))
        ctx.biz.templates[t.id] = t
        obj("id" to t.id)
    },
    "req_timer_template_update" to { ctx, p ->
        val t = ctx.biz.templates[p.need("template_id")] ?: throw ApiError("TEMPLATE_NOT_FOUND")
        ctx.require(t.org, "requests.manage_timers")
        t.fields = timerFields(p)
        obj()
    },
    "req_timer_template_archive" to { ctx, p ->
        val t = ctx.biz.templates[p.need("template_id")] ?: throw ApiError("TEMPLATE_NOT_FOUND")
        ctx.require(t.org, "requests.manage_timers")
        t.archived = true
        ctx.biz.categories.values.forEach { it.templateIds -= t.id }
        obj()
    },
    "req_timer_attach" to { ctx, p ->
        val c = ctx.category(p).also { ctx.require(it.org, "requests.manage_timers") }
        val t = ctx.biz.templates[p.need("template_id")]?.takeIf { it.org == c.org && !it.archived } ?: throw ApiError("TEMPLATE_NOT_FOUND")
        c.templateIds.clear()
        c.templateIds += t.id
        obj()
    },
    "req_timer_detach" to { ctx, p ->
        val c = ctx.category(p).also { ctx.require(it.org, "requests.manage_timers") }
        c.templateIds -= p.need("template_id")
        obj()
    },
    "req_analytics" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        if (ctx.me.id in org.members) ctx.require(org, "analytics.view")
        ctx.analytics(org, p.need("view"))
    },
    "req_analytics_export" to { ctx, p ->
        val org = ctx.org(p).also { ctx.require(it, "requests.export") }
        val lines = listOf("view,name,total,done,overdue") + listOf("by_department" to "dept_name", "by_category" to "category_name")
            .flatMap { (view, key) ->
                (ctx.analytics(org, view)["items"] as JsonArray).map { it as JsonObject }
                    .map { "$view,${it.str(key)},${it.int("total")},${it.int("done")},${it.int("overdue")}" }
            }
        val bytes = when (p.need("format")) {
            "csv" -> lines.joinToString("\n", postfix = "\n").toByteArray()
            "pdf" -> pdf(listOf("Requests analytics, org ${org.id}") + lines)
            else -> throw ApiError("UNKNOWN_FORMAT")
        }
        obj("file_name" to "analytics-${org.id}.${p.need("format")}", "data" to Base64.getEncoder().encodeToString(bytes))
    },
    // ── Режим обзора ──
    "overview_start" to { ctx, p ->
        val org = ctx.org(p)
        val parent = ctx.biz.orgs[org.parentId]
        val allowed = ctx.me.id in org.members && ctx.can(org, "overview.enter") || parent?.members?.get(ctx.me.id)?.role in MANAGERS
        if (!allowed) throw ApiError("FORBIDDEN")
        ctx.biz.overview.getOrPut(ctx.me.id) { HashSet() } += org.id
        obj("session_id" to "${ctx.me.id}:${org.id}")
    },
    "overview_end" to { ctx, p ->
        val session = p.str("session_id")
        if (session == null) ctx.biz.overview -= ctx.me.id else ctx.biz.overview[ctx.me.id]?.remove(session.substringAfter(':'))
        obj()
    },
    "overview_structure" to { ctx, p ->
        val org = ctx.org(p).also { ctx.reader(it) }
        obj("departments" to ctx.biz.depts.values.filter { it.org == org }.map { d ->
            obj("id" to d.id, "parent_id" to d.parentId, "name" to d.name, "archived" to d.archived, "members" to d.employees.map { (uid, head) ->
                obj("user_id" to uid, "display_name" to ctx.name(uid), "position" to d.positions[uid], "is_head" to head)
            })
        })
    },
) + V3_ACTIONS.map { (action, run) ->
    "req_v3_$action" to { ctx: Ctx, p: JsonObject ->
        val r = ctx.visibleReq(p)
        run(ctx, r, p)
        p.str("reason")?.takeIf { it.isNotBlank() }?.let { ctx.chatPost(r, it, kind = "system") }
        p.str("comment")?.takeIf { it.isNotBlank() }?.let { ctx.chatPost(r, it, kind = "system") }
        obj("status" to r.status)
    }
}

/** Durations of a timer template; the reminder may be JSON null. */
private fun timerFields(p: JsonObject): JsonObject {
    val name = p.need("name").trim()
    val pickup = p.int("pickup_minutes")?.takeIf { it > 0 } ?: throw ApiError("INVALID_MINUTES")
    val completion = p.int("completion_minutes")?.takeIf { it > 0 } ?: throw ApiError("INVALID_MINUTES")
    return obj("name" to name, "pickup_minutes" to pickup, "completion_minutes" to completion,
        "reminder_before_minutes" to (p.int("reminder_before_minutes") ?: JsonNull))
}
