/*
 * Reads the circle recording on the IO dispatcher, deletes the file, then passes the bytes,
 * duration and optional reply id to the view model.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendCircleRecording(file: File, viewModel: ChatViewModel, chatId: String, durationMs: Long, replyIdCircle: String?, context: Context) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            file.readBytes()
        }
        // Delete errors are swallowed, so they never stop the send.
        try {
            file.delete()
        } catch (_: Exception) {
        }
        viewModel.sendCircleMessage(chatId, bytes, durationMs, replyIdCircle)
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка отправки: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
