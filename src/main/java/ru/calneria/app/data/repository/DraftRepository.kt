package ru.calneria.app.data.repository

import kotlinx.coroutines.flow.Flow
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.local.DraftDao
import ru.calneria.app.data.local.DraftEntity
import ru.calneria.app.util.DebugLog

/**
 * Storage layer for per-chat drafts. The local DAO keeps the drafts on the
 * device; the server holds a replica that is only contacted by specific calls:
 *
 *   • saveLocal     — local upsert only, marks the row dirty (no network)
 *   • pushIfDirty   — pushes an unsynced row (single PUT)
 *   • delete        — local DELETE + remote DELETE
 *   • pullAll       — fetches all drafts from the server (one GET)
 *   • applyServerUpdate / applyServerDelete — apply changes coming from the server
 */
class DraftRepository(private val dao: DraftDao) {

    fun observe(chatId: String): Flow<DraftEntity?> = dao.observe(chatId)

    suspend fun getOnce(chatId: String): DraftEntity? = dao.getOnce(chatId)

    /** Just upserts the row as dirty, never touches the network. */
    suspend fun saveLocal(chatId: String, content: String, updatedAt: String) {
        dao.upsert(
            DraftEntity(
                chatId = chatId,
                content = content,
                updatedAt = updatedAt,
                dirty = true
            )
        )
    }

    /**
     * If the local row is dirty (i.e. there are unpushed changes), push them
     * to the server and clear the dirty flag. Empty-content drafts are pushed
     * too.
     */
    suspend fun pushIfDirty(chatId: String) {
        // No local row means nothing to push; a deleted draft is handled by delete instead.
        val row = dao.getOnce(chatId) ?: return
        if (!row.dirty) return
        try {
            ApiEndpoints.draftsSet(chatId, row.content, row.updatedAt)
            // Reached only if draftsSet returned without throwing. The pushed row's updatedAt is
            // passed along with the chat id.
            dao.markClean(chatId, row.updatedAt)
        } catch (e: Exception) {
            // Keep dirty=true; next pushIfDirty will retry.
            DebugLog.add("DRAFT", "push failed for ${chatId.take(8)}: ${e.message?.take(60)}")
        }
    }

    /**
     * Manual deletion. Best-effort on the server side — even if the DELETE
     * fails, the local row is gone.
     */
    suspend fun delete(chatId: String) {
        dao.deleteByChat(chatId)
        try {
            ApiEndpoints.draftsDelete(chatId)
        } catch (e: Exception) {
            DebugLog.add("DRAFT", "remote delete failed for ${chatId.take(8)}: ${e.message?.take(60)}")
        }
    }

    /**
     * Apply a draft update coming from the server. Last-write-wins: if our
     * local row's updatedAt is at least as fresh, the server's update is
     * ignored. Server-applied rows always land dirty=false.
     */
    suspend fun applyServerUpdate(chatId: String, content: String, updatedAt: String) {
        val local = dao.getOnce(chatId)
        // Timestamps are compared as strings, so this ordering matches time only when all
        // updatedAt values share one fixed-width sortable format. On a tie the local row wins.
        if (local != null && local.updatedAt >= updatedAt) {
            DebugLog.add("DRAFT", "server update ignored for ${chatId.take(8)} (local newer)")
            return
        }
        // Also replaces a dirty row with an older updatedAt, which drops its unpushed local
        // content.
        dao.upsert(
            DraftEntity(
                chatId = chatId,
                content = content,
                updatedAt = updatedAt,
                dirty = false
            )
        )
    }

    suspend fun applyServerDelete(chatId: String, updatedAt: String) {
        val local = dao.getOnce(chatId)
        // Strict comparison: on equal timestamps the delete wins, unlike applyServerUpdate, where
        // a tie keeps the local row.
        if (local != null && local.updatedAt > updatedAt) {
            DebugLog.add("DRAFT", "server delete ignored for ${chatId.take(8)} (local newer)")
            return
        }
        dao.deleteByChat(chatId)
    }

    /**
     * Bulk fetch of all drafts from the server. Errors are only logged.
     */
    suspend fun pullAll() {
        try {
            val items = ApiEndpoints.draftsListMy()
            for (item in items) {
                // If one item throws, earlier items stay applied and the rest are skipped. Local
                // rows missing from the list are never removed here.
                applyServerUpdate(item.chatId, item.content, item.updatedAt)
            }
            DebugLog.add("DRAFT", "pulled ${items.size} drafts from server")
        } catch (e: Exception) {
            DebugLog.add("DRAFT", "pullAll failed: ${e.message?.take(60)}")
        }
    }

    /**
     * Wipe the local cache. The server copies are left untouched.
     */
    suspend fun clearAllLocal() {
        dao.deleteAll()
    }
}
