/*
 * Room access to per-chat drafts, at most one row per chat since chatId is the key. The dirty flag
 * marks drafts changed locally: getDirty lists them, and markClean clears it and stamps updatedAt
 * without touching content. observe emits the current row, or null, again whenever the drafts
 * table changes.
 */
package ru.calneria.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DraftDao {
    @Query("SELECT * FROM drafts WHERE chatId = :chatId LIMIT 1")
    fun observe(chatId: String): Flow<DraftEntity?>

    @Query("SELECT * FROM drafts WHERE chatId = :chatId LIMIT 1")
    suspend fun getOnce(chatId: String): DraftEntity?

    @Query("SELECT * FROM drafts ORDER BY updatedAt DESC")
    suspend fun getAll(): List<DraftEntity>

    @Query("SELECT * FROM drafts WHERE dirty = 1")
    suspend fun getDirty(): List<DraftEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(draft: DraftEntity)

    @Query("UPDATE drafts SET dirty = 0, updatedAt = :updatedAt WHERE chatId = :chatId")
    suspend fun markClean(chatId: String, updatedAt: String)

    @Query("DELETE FROM drafts WHERE chatId = :chatId")
    suspend fun deleteByChat(chatId: String)

    @Query("DELETE FROM drafts")
    suspend fun deleteAll()
}
