/*
 * Room queries for the chats table: both inserts overwrite any row with the same id, so deleteAll
 * followed by insertAll replaces the whole cached list.
 */
package ru.calneria.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatDao {
    /**
     * No ORDER BY, so row order is unspecified.
     */
    @Query("SELECT * FROM chats")
    suspend fun getAll(): List<ChatEntity>

    @Query("SELECT * FROM chats WHERE id = :chatId LIMIT 1")
    suspend fun getById(chatId: String): ChatEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(chats: List<ChatEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(chat: ChatEntity)

    @Query("DELETE FROM chats")
    suspend fun deleteAll()
}
