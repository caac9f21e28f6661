// Stands in for the app's server for local runs and tests (not the real server): documents with
// access lists and share links, comments, versions with conflicts and rollback, the trash and the
// action log.
package ru.calneria.stub

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject

class Doc(val id: String, val orgId: String?, val ownerId: String, var title: String, var body: String, var updatedAt: String) {
    var publicInOrg = false
    var deletedAt: String? = null
    var retentionDays = 7
    var maxVersions = 100
    var autoSaveMinutes = 5
}

class DocAcl(val id: String, val doc: Doc, val kind: String, val granteeId: String?, var permission: String)

class DocLink(val id: String, val doc: Doc, val token: String, val kind: String, val permission: String, val expiresAt: String?) {
    var revokedAt: String? = null
}

class DocComment(
    val id: String, val doc: Doc, val parentId: String?, val authorId: String, val body: String,
    val anchorStart: Int?, val anchorEnd: Int?, val anchorQuote: String?, val createdAt: String,
) {
    var resolved = false
}

class DocVersion(
    val id: String, val doc: Doc, val no: Int, val authorId: String, val title: String, val body: String,
    val createdAt: String, val sequential: Boolean = true, val conflictBranch: String? = null,
    val conflictGroupId: String? = null, val note: String = "",
) {
    var finalized = false
    var label: String? = null
}

class DocEvent(val id: String, val doc: Doc, val actorId: String, val action: String, val createdAt: String)

/** The documents' part of the server state. */
class DocStore {
    val docs = LinkedHashMap<String, Doc>()
    val acl = LinkedHashMap<String, DocAcl>()
    val links = LinkedHashMap<String, DocLink>()
    val comments = LinkedHashMap<String, DocComment>()
    val versions = ArrayList<DocVersion>()
    val events = ArrayList<DocEvent>()
}

private val PERMS = listOf("read", "comment", "edit", "manage")
private const val TRASH_DAYS = 30L

internal val docHandlers: Map<String, Handler> = mapOf(
    "docs_create" to { ctx, p ->
        val doc = Doc(newId(), p.str("org_id"), ctx.me.id, p.str("title")?.ifBlank { null } ?: "Без названия",
            p.str("body").orEmpty(), ctx.state.stamp())
        ctx.docs.docs[doc.id] = doc
        ctx.docLog(doc, "create")
        obj("id" to doc.id, "doc" to ctx.docJson(doc))
    },
    "docs_get" to { ctx, p -> obj("doc" to ctx.docJson(ctx.doc(p, "read"))) },
    "docs_list_mine" to { ctx, p -> ctx.docList { it.ownerId == ctx.me.id && (p.str("org_id") == null || it.orgId == p.str("org_id")) } },
    "docs_list_shared_with_me" to { ctx, p ->
        ctx.docList { it.ownerId != ctx.me.id && ctx.perm(it) != null && (p.str("org_id") == null || it.orgId == p.str("org_id")) }
    },
    "docs_list_org" to { ctx, p -> val org = p.need("org_id"); ctx.docList { it.orgId == org && ctx.perm(it) != null } },
    "docs_update_body" to { ctx, p ->
        val doc = ctx.doc(p, "edit")
        val body = p.str("body").orEmpty()
        when {
            body.length > 1_000_000 -> fail("DOC_TOO_LARGE")
            body == doc.body -> obj("ok" to true, "skipped" to true, "updated_at" to doc.updatedAt)
            p.str("updated_at") != doc.updatedAt -> {
                // Both sides of the parallel edit are kept as versions of one conflict group.
                val group = newId()
                ctx.addVersion(doc, doc.body, doc.ownerId, conflictBranch = "A", group = group)
                ctx.addVersion(doc, body, ctx.me.id, conflictBranch = "B", group = group)
                ctx.docLog(doc, "conflict_recorded")
                obj("ok" to false, "conflict" to true, "error" to "CONFLICT")
            }
            else -> {
                doc.body = body
                doc.updatedAt = ctx.state.stamp()
                ctx.addVersion(doc, body, ctx.me.id)
                ctx.docLog(doc, "edit")
                obj("ok" to true, "updated_at" to doc.updatedAt)
            }
        }
    },
    "docs_update_title" to { ctx, p ->
        val doc = ctx.doc(p, "edit")
        doc.title = p.str("title")?.trim()?.ifEmpty { null } ?: throw ApiError("DOC_TITLE_EMPTY")
        ctx.docLog(doc, "rename")
        obj()
    },
    "docs_set_public_in_org" to { ctx, p ->
        val doc = ctx.doc(p, "manage")
        if (doc.orgId == null) throw ApiError("DOC_NOT_IN_ORG")
        doc.publicInOrg = p.bool("public_in_org") ?: false
        obj()
    },
    "docs_delete" to { ctx, p ->
        val doc = ctx.doc(p, "manage")
        doc.deletedAt = ctx.state.stamp()
        ctx.docLog(doc, "delete")
        obj()
    },
    "docs_acl_list" to { ctx, p ->
        val doc = ctx.doc(p, "manage")
        obj("acl" to ctx.docs.acl.values.filter { it.doc === doc }.map {
            obj("id" to it.id, "grantee_kind" to it.kind, "grantee_id" to it.granteeId, "permission" to it.permission)
        })
    },
    "docs_acl_add" to { ctx, p ->
        val doc = ctx.doc(p, "manage")
        val kind = p.need("grantee_kind")
        val perm = p.need("permission").also { if (it !in PERMS) throw ApiError("PERMISSION_INVALID") }
        // A user is named by id, e-mail or display name.
        val who = p.need("grantee_id").trim()
        val grantee = if (kind != "user") who else ctx.state.users.values.find {
            it.id == who || it.email.equals(who, ignoreCase = true) || it.displayName.equals(who, ignoreCase = true)
        }?.id ?: throw ApiError("USER_NOT_FOUND")
        if (grantee == doc.ownerId) throw ApiError("GRANTEE_IS_OWNER")
        val row = DocAcl(newId(), doc, kind, grantee, perm)
        ctx.docs.acl[row.id] = row
        ctx.docLog(doc, "share")
        obj("id" to row.id)
    },
    "docs_acl_update" to { ctx, p ->
        val row = ctx.docs.acl[p.need("acl_id")] ?: throw ApiError("ACL_NOT_FOUND")
        ctx.need(row.doc, "manage")
        row.permission = p.need("permission").also { if (it !in PERMS) throw ApiError("PERMISSION_INVALID") }
        obj()
    },
    "docs_acl_remove" to { ctx, p ->
        val row = ctx.docs.acl[p.need("acl_id")] ?: throw ApiError("ACL_NOT_FOUND")
        ctx.need(row.doc, "manage")
        ctx.docs.acl -= row.id
        obj()
    },
    "docs_share_list" to { ctx, p ->
        val doc = ctx.doc(p, "manage")
        obj("links" to ctx.docs.links.values.filter { it.doc === doc && it.revokedAt == null }.map { linkJson(it) })
    },
    "docs_share_create" to { ctx, p ->
        val doc = ctx.doc(p, "manage")
        val days = when (p.str("expires_at")) { "day" -> 1L; "week" -> 7L; "month" -> 30L; else -> null }
        val link = DocLink(newId(), doc, hexToken().take(24), p.need("link_kind"), p.need("permission"),
            days?.let { iso(Instant.now().plus(Duration.ofDays(it))) })
        ctx.docs.links[link.id] = link
        obj("link" to linkJson(link))
    },
    "docs_share_revoke" to { ctx, p ->
        val link = ctx.docs.links[p.need("link_id")] ?: throw ApiError("LINK_NOT_FOUND")
        ctx.need(link.doc, "manage")
        link.revokedAt = ctx.state.stamp()
        obj()
    },
    "docs_comments_list" to { ctx, p ->
        val doc = ctx.doc(p, "read")
        val parent = p.str("parent_comment_id")
        val all = p.bool("include_resolved") == true
        obj("comments" to ctx.docs.comments.values.filter { it.doc === doc && it.parentId == parent && (all || !it.resolved) }
            .map { ctx.docCommentJson(it) })
    },
    "docs_comments_create" to { ctx, p ->
        val doc = ctx.doc(p, "comment")
        val body = p.str("body")?.trim().orEmpty().ifEmpty { throw ApiError("COMMENT_BODY_EMPTY") }
        val parent = p.str("parent_id")?.let { ctx.docs.comments[it] ?: throw ApiError("COMMENT_NOT_FOUND") }
        val c = DocComment(newId(), doc, parent?.id, ctx.me.id, body, p.int("anchor_start"), p.int("anchor_end"),
            p.str("anchor_quote"), ctx.state.stamp())
        ctx.docs.comments[c.id] = c
        obj("comment" to ctx.docCommentJson(c))
    },
    "docs_comments_resolve" to { ctx, p -> ctx.docComment(p).resolved = true; obj() },
    "docs_comments_reopen" to { ctx, p -> ctx.docComment(p).resolved = false; obj() },
    "docs_comments_delete" to { ctx, p ->
        val c = ctx.docComment(p)
        if (c.authorId != ctx.me.id) ctx.need(c.doc, "manage")
        ctx.docs.comments.values.removeIf { it === c || it.parentId == c.id }
        obj()
    },
    "docs_comments_search" to { ctx, p ->
        val doc = ctx.doc(p, "read")
        val q = p.need("query").lowercase()
        val all = p.bool("include_resolved") == true
        obj("results" to ctx.docs.comments.values.filter { it.doc === doc && q in it.body.lowercase() && (all || !it.resolved) }
            .map { ctx.docCommentJson(it) })
    },
    "docs_versions_list" to { ctx, p ->
        val doc = ctx.doc(p, "read")
        val list = ctx.docs.versions.filter { it.doc === doc }.asReversed()
        obj("versions" to list.drop(p.int("offset") ?: 0).take(p.int("limit") ?: 200).map { versionJson(it, withBody = false) })
    },
    "docs_versions_get" to { ctx, p -> obj("version" to versionJson(ctx.version(p.need("version_id"), "read"), withBody = true)) },
    "docs_versions_compare" to { ctx, p ->
        val a = ctx.version(p.need("version_id_a"), "read")
        val b = ctx.version(p.need("version_id_b"), "read")
        if (a.doc !== b.doc) throw ApiError("VERSIONS_OF_DIFFERENT_DOCS")
        obj("compare" to obj("a" to versionJson(a, true), "b" to versionJson(b, true)))
    },
    "docs_versions_preview_rollback" to { ctx, p ->
        val doc = ctx.doc(p, "edit")
        val v = ctx.version(p.need("target_version_id"), "edit").also { if (it.doc !== doc) throw ApiError("VERSION_NOT_FOUND") }
        obj("preview" to obj("current" to obj("title" to doc.title, "body" to doc.body), "target" to versionJson(v, true)))
    },
    "docs_versions_rollback" to { ctx, p ->
        val doc = ctx.doc(p, "edit")
        val v = ctx.version(p.need("target_version_id"), "edit")
        when {
            v.doc !== doc -> fail("VERSION_NOT_FOUND")
            p.bool("confirm") != true -> fail("CONFIRM_REQUIRED")
            else -> {
                ctx.addVersion(doc, doc.body, ctx.me.id, note = "Перед откатом")
                doc.body = v.body
                doc.title = v.title
                doc.updatedAt = ctx.state.stamp()
                ctx.addVersion(doc, v.body, ctx.me.id, note = "Откат на v.${v.no}")
                ctx.docLog(doc, "rollback")
                obj("ok" to true)
            }
        }
    },
    "docs_versions_finalize" to { ctx, p ->
        val v = ctx.version(p.need("version_id"), "manage")
        v.finalized = true
        // Choosing a side of a conflict makes it the document's text.
        if (v.conflictGroupId != null) {
            v.doc.body = v.body
            v.doc.updatedAt = ctx.state.stamp()
        }
        ctx.docLog(v.doc, "finalize")
        obj()
    },
    "docs_versions_label" to { ctx, p ->
        val v = ctx.version(p.need("version_id"), "edit")
        v.label = p.str("label")?.ifBlank { null }
        obj()
    },
    "docs_versions_get_settings" to { ctx, p ->
        val doc = ctx.doc(p, "read")
        obj("settings" to obj("retention_days" to doc.retentionDays, "max_versions" to doc.maxVersions,
            "auto_save_minutes" to doc.autoSaveMinutes))
    },
    "docs_versions_set_settings" to { ctx, p ->
        val doc = ctx.doc(p, "manage")
        doc.retentionDays = p.int("retention_days")?.takeIf { it >= 1 } ?: throw ApiError("SETTINGS_INVALID")
        doc.maxVersions = p.int("max_versions")?.takeIf { it >= 1 } ?: throw ApiError("SETTINGS_INVALID")
        doc.autoSaveMinutes = p.int("auto_save_minutes")?.takeIf { it >= 1 } ?: throw ApiError("SETTINGS_INVALID")
        obj()
    },
    "docs_trash_list" to { ctx, p ->
        val org = p.str("org_id")
        val items = ctx.docs.docs.values.filter {
            it.deletedAt != null && if (p.str("scope") == "org") it.orgId == org && org != null else it.ownerId == ctx.me.id
        }
        obj("items" to items.map {
            val left = TRASH_DAYS - Duration.between(Instant.parse(it.deletedAt), Instant.now()).toDays()
            obj("id" to it.id, "title" to it.title, "owner_id" to it.ownerId, "deleted_at" to it.deletedAt, "days_left" to left)
        })
    },
    "docs_trash_restore" to { ctx, p ->
        val doc = ctx.trashed(p)
        doc.deletedAt = null
        ctx.docLog(doc, "restore")
        obj()
    },
    "docs_trash_purge" to { ctx, p -> ctx.purge(ctx.trashed(p)); obj() },
    "docs_trash_purge_all" to { ctx, p ->
        val org = p.need("org_id")
        ctx.docs.docs.values.filter { it.orgId == org && it.deletedAt != null && it.ownerId == ctx.me.id }.forEach { ctx.purge(it) }
        obj()
    },
    "docs_log_list" to { ctx, p ->
        val doc = ctx.doc(p, "read")
        val before = p.str("before")
        obj("events" to ctx.docs.events.filter { it.doc === doc && (before == null || it.createdAt < before) }
            .asReversed().take(p.int("limit") ?: 100).map { ctx.eventJson(it) })
    },
    "docs_log_org_summary" to { ctx, p ->
        val org = p.need("org_id")
        obj("events" to ctx.orgEvents(org, p).take(p.int("limit") ?: 200).map { ctx.eventJson(it) })
    },
    "docs_log_export_csv_header" to { _, _ -> obj("header" to "created_at,actor_id,action,doc_id,doc_title") },
    "docs_log_export_csv" to { ctx, p ->
        val events = ctx.orgEvents(p.need("org_id"), p)
        val page = events.take(p.int("limit") ?: 1000)
        obj(
            "csv" to page.joinToString("") { "${it.createdAt},${it.actorId},${it.action},${it.doc.id},\"${it.doc.title.replace("\"", "\"\"")}\"\n" },
            "done" to (page.size == events.size),
            "next_before" to page.lastOrNull()?.createdAt,
        )
    },
)

internal val Ctx.docs get() = state.docs

/** The current user's permission on [doc]: owner manages, then the access list; null — none. */
private fun Ctx.perm(doc: Doc): String? = when {
    doc.ownerId == me.id -> "manage"
    else -> docs.acl.values.filter { it.doc === doc && it.kind == "user" && it.granteeId == me.id }
        .maxByOrNull { PERMS.indexOf(it.permission) }?.permission
}

private fun Ctx.need(doc: Doc, level: String) {
    val have = perm(doc) ?: throw ApiError("DOC_NOT_FOUND")
    if (PERMS.indexOf(have) < PERMS.indexOf(level)) throw ApiError("FORBIDDEN")
}

private fun Ctx.doc(p: JsonObject, level: String): Doc {
    val doc = docs.docs[p.need("doc_id")]?.takeIf { it.deletedAt == null } ?: throw ApiError("DOC_NOT_FOUND")
    need(doc, level)
    return doc
}

private fun Ctx.trashed(p: JsonObject): Doc {
    val doc = docs.docs[p.need("doc_id")]?.takeIf { it.deletedAt != null } ?: throw ApiError("DOC_NOT_FOUND")
    if (doc.ownerId != me.id) throw ApiError("FORBIDDEN")
    return doc
}

private fun Ctx.purge(doc: Doc) {
    docs.docs -= doc.id
    docs.acl.values.removeIf { it.doc === doc }
    docs.links.values.removeIf { it.doc === doc }
    docs.comments.values.removeIf { it.doc === doc }
    docs.versions.removeIf { it.doc === doc }
    docs.events.removeIf { it.doc === doc }
}

private fun Ctx.docComment(p: JsonObject): DocComment {
    val c = docs.comments[p.need("comment_id")] ?: throw ApiError("COMMENT_NOT_FOUND")
    need(c.doc, "comment")
    return c
}

private fun Ctx.version(id: String, level: String): DocVersion {
    val v = docs.versions.find { it.id == id } ?: throw ApiError("VERSION_NOT_FOUND")
    need(v.doc, level)
    return v
}

private fun Ctx.addVersion(doc: Doc, body: String, authorId: String, conflictBranch: String? = null, group: String? = null, note: String = "") {
    val no = (docs.versions.filter { it.doc === doc }.maxOfOrNull { it.no } ?: 0) + 1
    docs.versions += DocVersion(newId(), doc, no, authorId, doc.title, body, state.stamp(), conflictBranch == null,
        conflictBranch, group, note)
}

private fun Ctx.docLog(doc: Doc, action: String) {
    docs.events += DocEvent(newId(), doc, me.id, action, state.stamp())
}

private fun Ctx.docList(filter: (Doc) -> Boolean) = obj("docs" to docs.docs.values.filter { it.deletedAt == null && filter(it) }.map {
    obj("id" to it.id, "title" to it.title, "updated_at" to it.updatedAt, "char_count" to it.body.length,
        "owner_id" to it.ownerId, "my_perm" to perm(it))
})

private fun Ctx.orgEvents(org: String, p: JsonObject) = docs.events.filter {
    it.doc.orgId == org && (p.str("actor_id") == null || it.actorId == p.str("actor_id")) &&
        (p.str("action") == null || it.action == p.str("action")) &&
        (p.str("from") == null || it.createdAt >= p.str("from")!!) && (p.str("to") == null || it.createdAt <= p.str("to")!!) &&
        (p.str("before") == null || it.createdAt < p.str("before")!!)
}.asReversed()

private fun Ctx.docJson(d: Doc) = obj(
    "id" to d.id, "org_id" to d.orgId, "owner_id" to d.ownerId, "title" to d.title, "body" to d.body,
    "char_count" to d.body.length, "updated_at" to d.updatedAt, "public_in_org" to d.publicInOrg, "my_perm" to perm(d),
)

private fun linkJson(l: DocLink) = obj(
    "id" to l.id, "token" to l.token, "link_kind" to l.kind, "permission" to l.permission,
    "expires_at" to l.expiresAt, "revoked_at" to l.revokedAt,
)

private fun Ctx.docCommentJson(c: DocComment) = obj(
    "id" to c.id, "parent_comment_id" to c.parentId, "author_id" to c.authorId, "body" to c.body,
    "anchor_offset_start" to c.anchorStart, "anchor_offset_end" to c.anchorEnd, "anchor_quote" to c.anchorQuote,
    "is_resolved" to c.resolved, "created_at" to c.createdAt,
    "replies_count" to docs.comments.values.count { it.parentId == c.id },
)

private fun versionJson(v: DocVersion, withBody: Boolean) = obj(
    "id" to v.id, "doc_id" to v.doc.id, "version_no" to v.no, "author_id" to v.authorId, "title" to v.title,
    "body" to if (withBody) v.body else null, "char_count" to v.body.length, "is_sequential" to v.sequential,
    "is_finalized" to v.finalized, "conflict_branch" to v.conflictBranch, "conflict_group_id" to v.conflictGroupId,
    "label" to v.label, "note" to v.note, "created_at" to v.createdAt,
)

private fun Ctx.eventJson(e: DocEvent) = obj(
    "id" to e.id, "doc_id" to e.doc.id, "doc_title" to e.doc.title, "actor_id" to e.actorId,
    "actor_name" to state.users[e.actorId]?.displayName, "action" to e.action, "created_at" to e.createdAt,
)
