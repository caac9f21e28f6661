/*
 * Draws the forward, save and delete icons for selection mode into the caller's row. Save and
 * delete only raise flags in shared states, so the caller must watch those flags to show its
 * dialogs.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Три кнопки в ActionBar режима выделения: переслать, сохранить, удалить.
 */
internal class TopBarActions(
    private val context: Context,
    private val multiSaveDialog: MutableState<Boolean>,
    private val multiDeleteDialog: MutableState<Boolean>,
) {
    /**
     * Forward acts at once through a short toast built from the stored context. Save and delete
     * set their dialog flags to true and leave resetting them to whoever shows the dialogs.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Переслать — пока только показываем тост
        IconButton(onClick = { Toast.makeText(context, "Множественная пересылка скоро", Toast.LENGTH_SHORT).show() }) {
            Icon(Icons.Default.Forward, contentDescription = "Переслать")
        }
        // Сохранить
        IconButton(onClick = { multiSaveDialog.value = true }) {
            Icon(Icons.Default.Bookmark, contentDescription = "Сохранить")
        }
        // Удалить
        IconButton(onClick = { multiDeleteDialog.value = true }) {
            Icon(Icons.Default.Delete, contentDescription = "Удалить")
        }
    }
}
