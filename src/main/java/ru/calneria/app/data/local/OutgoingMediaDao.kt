/*
 * Room queries for the outgoing_media table: both reads sort by sentAt descending, one across all
 * chats and one filtered by chatId; insert replaces any row with the same id, and deletes remove
 * one id or every row.
 */
package ru.calneria.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OutgoingMediaDao {
    @Query("SELECT * FROM outgoing_media ORDER BY sentAt DESC")
    suspend fun getAll(): List<OutgoingMediaEntity>

    @Query("SELECT * FROM outgoing_media WHERE chatId = :chatId ORDER BY sentAt DESC")
    suspend fun getByChat(chatId: String): List<OutgoingMediaEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: OutgoingMediaEntity)

    @Query("DELETE FROM outgoing_media WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM outgoing_media")
    suspend fun deleteAll()
}
