package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Кнопка «Удалить» в диалоге удаления.
 *
 * При нажатии:
 *  1. Закрывает диалог и сбрасывает режим выделения
 *  2. Скрывает все выбранные сообщения локально в ViewModel
 */
internal class ChatScreenDeleteButton(
	private val selectedIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
	private val viewModel: ChatViewModel,
	private val multiDeleteDialog: androidx.compose.runtime.MutableState<Boolean>,
	private val selectionMode: androidx.compose.runtime.MutableState<Boolean>,
) {
	@Composable
	operator fun invoke() {
		// Hiding is local to the ViewModel; no server delete is made here.
		TextButton(onClick = { onDeleteClick(selectedIds, viewModel, multiDeleteDialog, selectionMode) }) {
			Text("Удалить", color = Color.Red)
		}
	}

	/**
	 * Called only from invoke, with the class's own properties as arguments.
	 */
	private fun onDeleteClick(
		selectedIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
		viewModel: ChatViewModel,
		multiDeleteDialog: androidx.compose.runtime.MutableState<Boolean>,
		selectionMode: androidx.compose.runtime.MutableState<Boolean>,
	) {
		// 1. Сохраняем список ID для удаления
		val toDeleteIds = selectedIds.toList()

		// 2. Закрываем диалог и выходим из режима выделения
		multiDeleteDialog.value = false
		selectionMode.value = false
		// The ids were copied first because clearing here empties selectedIds; iterating it
		// afterwards would hide nothing.
		selectedIds.clear()

		// 3. Скрываем сообщения локально (мгновенное исчезновение из UI)
		toDeleteIds.forEach { id -> viewModel.hideMessageLocally(id) }
    }

}
