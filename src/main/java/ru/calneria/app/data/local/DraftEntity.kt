/*
 * One draft row per chat; dirty defaults to false and is stored as 0 or 1.
 */
package ru.calneria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "drafts")
data class DraftEntity(
    @PrimaryKey val chatId: String,
    val content: String,
    val updatedAt: String,
    val dirty: Boolean = false
)
